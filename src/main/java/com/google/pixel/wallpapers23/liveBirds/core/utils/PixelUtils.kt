/*
 * Reads the device's hardware color from a boot-time system property.
 */
package com.google.pixel.wallpapers23.liveBirds.core.utils

import android.os.SystemProperties

object PixelUtils {

    @JvmStatic
    fun getDeviceColor(): String {
        return SystemProperties.get("ro.boot.hardware.color")
    }
}
