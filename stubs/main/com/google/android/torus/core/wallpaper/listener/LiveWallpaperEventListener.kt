// Stand-in for the Torus wallpaper library (not served by any registry).
package com.google.android.torus.core.wallpaper.listener

import android.os.Bundle

/** Home-screen and power events that LiveWallpaper forwards to an engine that implements this. */
interface LiveWallpaperEventListener {
    fun onOffsetChanged(xOffset: Float, xOffsetStep: Float)

    fun onZoomChanged(zoom: Float)

    fun onWake(extras: Bundle)

    fun onSleep(extras: Bundle)

    fun onWallpaperReapplied()
}
