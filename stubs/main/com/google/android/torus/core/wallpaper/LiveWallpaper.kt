// Stand-in for the Torus wallpaper library (not served by any registry): a WallpaperService whose
// engines create a TorusEngine and forward the wallpaper system's callbacks to it.
package com.google.android.torus.core.wallpaper

import android.app.WallpaperColors
import android.app.WallpaperManager
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.service.wallpaper.WallpaperService
import android.view.SurfaceHolder
import com.google.android.torus.core.content.ConfigurationChangeListener
import com.google.android.torus.core.engine.TorusEngine
import com.google.android.torus.core.wallpaper.listener.LiveWallpaperEventListener

abstract class LiveWallpaper : WallpaperService() {
    private val activeEngines = mutableListOf<TorusEngine>()

    /** Makes the engine that draws one wallpaper instance on [surfaceHolder]. */
    abstract fun getWallpaperEngine(context: Context, surfaceHolder: SurfaceHolder): TorusEngine

    override fun onCreateEngine(): Engine = LiveWallpaperEngineWrapper()

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        activeEngines.forEach { (it as? ConfigurationChangeListener)?.onConfigurationChanged(newConfig) }
    }

    inner class LiveWallpaperEngineWrapper : Engine() {
        private lateinit var wallpaperEngine: TorusEngine
        private var created = false

        private val eventListener: LiveWallpaperEventListener?
            get() = wallpaperEngine as? LiveWallpaperEventListener

        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            wallpaperEngine = getWallpaperEngine(this@LiveWallpaper, surfaceHolder)
        }

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            if (created) return
            created = true
            val firstActiveEngine = activeEngines.isEmpty()
            activeEngines.add(wallpaperEngine)
            wallpaperEngine.create(firstActiveEngine, this)
        }

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            wallpaperEngine.resize(width, height)
        }

        override fun onVisibilityChanged(visible: Boolean) {
            if (visible) wallpaperEngine.resume() else wallpaperEngine.pause()
        }

        override fun onOffsetsChanged(
            xOffset: Float,
            yOffset: Float,
            xOffsetStep: Float,
            yOffsetStep: Float,
            xPixelOffset: Int,
            yPixelOffset: Int,
        ) {
            eventListener?.onOffsetChanged(xOffset, xOffsetStep)
        }

        override fun onZoomChanged(zoom: Float) {
            eventListener?.onZoomChanged(zoom)
        }

        override fun onCommand(
            action: String,
            x: Int,
            y: Int,
            z: Int,
            extras: Bundle?,
            resultRequested: Boolean,
        ): Bundle? {
            when (action) {
                WallpaperManager.COMMAND_WAKING_UP -> eventListener?.onWake(extras ?: Bundle())
                WallpaperManager.COMMAND_GOING_TO_SLEEP -> eventListener?.onSleep(extras ?: Bundle())
                WallpaperManager.COMMAND_REAPPLY -> eventListener?.onWallpaperReapplied()
            }
            return super.onCommand(action, x, y, z, extras, resultRequested)
        }

        override fun onComputeColors(): WallpaperColors? = wallpaperEngine.computeWallpaperColors()

        override fun onDestroy() {
            super.onDestroy()
            if (!created) return
            activeEngines.remove(wallpaperEngine)
            wallpaperEngine.destroy(activeEngines.isEmpty())
        }
    }
}
