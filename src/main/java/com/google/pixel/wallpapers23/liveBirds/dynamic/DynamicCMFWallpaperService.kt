/*
 * Builds this service's wallpaper engine: it picks a config by the device's hardware color, then
 * builds a static or a live engine from that config. Before returning the engine, it registers it
 * through setEngine. Both engines receive the service's foldable listener and hinge-angle hooks.
 */
package com.google.pixel.wallpapers23.liveBirds.dynamic

import android.content.Context
import android.view.SurfaceHolder
import com.google.android.torus.core.engine.TorusEngine
import com.google.pixel.wallpapers23.liveBirds.LiveBirdsEngine
import com.google.pixel.wallpapers23.liveBirds.LiveBirdsWallpaperService
import com.google.pixel.wallpapers23.liveBirds.StaticBirdsEngine
import com.google.pixel.wallpapers23.liveBirds.config.LiveBirdsBaseConfig
import com.google.pixel.wallpapers23.liveBirds.core.utils.PixelUtils
import com.google.pixel.wallpapers23.liveBirds.licorice.config.LicoriceConfig
import com.google.pixel.wallpapers23.liveBirds.porcelain.config.PorcelainConfig

class DynamicCMFWallpaperService : LiveBirdsWallpaperService() {
    override fun getWallpaperEngine(context: Context, surfaceHolder: SurfaceHolder): TorusEngine {
        // BLK selects the Licorice config; SLV and every other color fall back to Porcelain.
        val config: LiveBirdsBaseConfig = when (PixelUtils.getDeviceColor()) {
            "BLK" -> LicoriceConfig.create(context)

            "SLV" -> PorcelainConfig.create(context)
            else -> PorcelainConfig.create(context)
        }
        return if (config.useStaticWallpaper) {
            StaticBirdsEngine(
                context,
                surfaceHolder,
                config,
                this::addFoldableEventListener,
                this::removeFoldableEventListener,
                this::setHingeAngleProviderState
            )
        } else {
            // Only the live engine receives the screen status provider. It is wrapped in a lambda,
            // so the property is read each time the engine calls it rather than once here.
            LiveBirdsEngine(
                context,
                surfaceHolder,
                config,
                screenStatusProvider = { screenStatusProvider },
                this::addFoldableEventListener,
                this::removeFoldableEventListener,
                this::setHingeAngleProviderState
            )
        }.also { setEngine(it) }
    }
}
