// Stand-in for the Torus wallpaper library (not served by any registry): the engine that
// LiveWallpaper drives.
package com.google.android.torus.core.engine

import android.app.WallpaperColors
import android.service.wallpaper.WallpaperService

/** A wallpaper engine that LiveWallpaper creates, resizes, shows, hides and destroys. */
interface TorusEngine {
    /** Called once the surface exists; [host] is the wallpaper system's engine behind it. */
    fun create(isFirstActiveInstance: Boolean, host: WallpaperService.Engine)

    fun resize(width: Int, height: Int)

    fun resume()

    fun pause()

    fun destroy(isLastActiveInstance: Boolean)

    fun computeWallpaperColors(): WallpaperColors?
}
