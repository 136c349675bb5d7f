/*
 * Builds the engine for the licorice wallpaper. It reads a fresh licorice configuration, picks a
 * static or an animated birds engine from that configuration's static flag, and connects the
 * engine to the service's foldable and hinge-angle hooks through lambdas. It then registers the
 * engine with setEngine and returns it.
 */
package com.google.pixel.wallpapers23.liveBirds.licorice

import android.content.Context
import android.view.SurfaceHolder

import com.google.android.torus.core.engine.TorusEngine
import com.google.android.wallpapers.video.CanvasWallpaperEngine
import com.google.pixel.wallpapers23.liveBirds.LiveBirdsEngine
import com.google.pixel.wallpapers23.liveBirds.LiveBirdsWallpaperService
import com.google.pixel.wallpapers23.liveBirds.StaticBirdsEngine
import com.google.pixel.wallpapers23.liveBirds.licorice.config.LicoriceConfig

class LicoriceWallpaperService : LiveBirdsWallpaperService() {

    override fun getWallpaperEngine(context: Context, surfaceHolder: SurfaceHolder): TorusEngine {
        val config = LicoriceConfig.create(context)
        // The variable is typed as CanvasWallpaperEngine so that both branches yield one type.
        val engine: CanvasWallpaperEngine =
            if (config.useStaticWallpaper) {
                StaticBirdsEngine(
                    context,
                    surfaceHolder,
                    config,
                    subscribeToFoldableEvents = { addFoldableEventListener(it) },
                    unsubscribeToFoldableEvents = { removeFoldableEventListener(it) },
                    setHingeAngleProviderState = { setHingeAngleProviderState(it) },
                )
            } else {
                // Only the animated engine gets screenStatusProvider. The lambda reads the
                // property each time it runs, so the engine sees the property's current value
                // rather than the value it had when the engine was built.
                LiveBirdsEngine(
                    context,
                    surfaceHolder,
                    config,
                    screenStatusProvider = { screenStatusProvider },
                    subscribeToFoldableEvents = { addFoldableEventListener(it) },
                    unsubscribeToFoldableEvents = { removeFoldableEventListener(it) },
                    setHingeAngleProviderState = { setHingeAngleProviderState(it) },
                )
            }
        // After registration, the base service and the caller hold the same instance.
        setEngine(engine)
        return engine
    }
}
