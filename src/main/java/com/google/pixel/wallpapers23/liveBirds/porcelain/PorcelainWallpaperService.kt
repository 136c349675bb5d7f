/*
 * Builds the engine for the porcelain wallpaper, following the same steps as the licorice service
 * but with a porcelain configuration. The configuration's static flag chooses a static or an
 * animated birds engine. The foldable and hinge-angle lambdas forward to the base service, and the
 * engine is registered with setEngine before it is returned.
 */
package com.google.pixel.wallpapers23.liveBirds.porcelain

import android.content.Context
import android.view.SurfaceHolder

import com.google.android.torus.core.engine.TorusEngine
import com.google.android.wallpapers.video.CanvasWallpaperEngine
import com.google.pixel.wallpapers23.liveBirds.LiveBirdsEngine
import com.google.pixel.wallpapers23.liveBirds.LiveBirdsWallpaperService
import com.google.pixel.wallpapers23.liveBirds.StaticBirdsEngine
import com.google.pixel.wallpapers23.liveBirds.porcelain.config.PorcelainConfig

class PorcelainWallpaperService : LiveBirdsWallpaperService() {

    override fun getWallpaperEngine(context: Context, surfaceHolder: SurfaceHolder): TorusEngine {
        val config = PorcelainConfig.create(context)
        val engine: CanvasWallpaperEngine =
            if (config.useStaticWallpaper) {
                // The static engine does not receive screenStatusProvider, but it does get all
                // three foldable and hinge callbacks.
                StaticBirdsEngine(
                    context,
                    surfaceHolder,
                    config,
                    subscribeToFoldableEvents = { addFoldableEventListener(it) },
                    unsubscribeToFoldableEvents = { removeFoldableEventListener(it) },
                    setHingeAngleProviderState = { setHingeAngleProviderState(it) },
                )
            } else {
                // The screenStatusProvider lambda reads the service property on every call, not
                // once when the engine is constructed.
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
        // Registration comes before the return, so the base service and the caller share one
        // engine instance.
        setEngine(engine)
        return engine
    }
}
