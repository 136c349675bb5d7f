// Stand-in for the Torus wallpaper library (not served by any registry).
package com.google.android.torus.utils.display

import android.content.Context
import android.hardware.display.DisplayManager

object DisplayUtils {
    /** The number of displays that the display manager knows. */
    @JvmStatic
    fun getNumberOfDisplaysAvailable(context: Context): Int =
        context.getSystemService(DisplayManager::class.java).displays.size
}
