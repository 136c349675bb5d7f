/*
 * Assembles the licorice LiveBirdsBaseConfig entirely from app resources. It reads three light and
 * three dark theme colors, animation tuning values, and light and dark image paths for the front,
 * video-fallback and static-internal roles. It also sets the light and dark raw video ids and the
 * static-wallpaper flag. The licorice service calls create every time it builds an engine, so each
 * engine receives its own newly built config.
 */
package com.google.pixel.wallpapers23.liveBirds.licorice.config

import android.app.WallpaperColors
import android.content.Context
import android.graphics.Color

import com.google.pixel.wallpapers23.R
import com.google.pixel.wallpapers23.liveBirds.config.LiveBirdsBaseConfig
import com.google.pixel.wallpapers23.liveBirds.core.config.AnimationConfig
import com.google.pixel.wallpapers23.liveBirds.core.config.RenderConfig

object LicoriceConfig {

    @JvmStatic
    fun create(context: Context): LiveBirdsBaseConfig {
        val resources = context.resources
        val lightColorsArray = resources.obtainTypedArray(R.array.licorice_wallpapers_colors)
        val lightColor1 = lightColorsArray.getColor(0, /* defValue= */ 0)
        val lightColor2 = lightColorsArray.getColor(1, /* defValue= */ 0)
        val lightColor3 = lightColorsArray.getColor(2, /* defValue= */ 0)
        // Recycling hands the TypedArray back to the system. The colors were already copied into
        // ints, so nothing reads the array after this point.
        lightColorsArray.recycle()

        val darkColorsArray = resources.obtainTypedArray(R.array.licorice_wallpapers_dark_colors)
        val darkColor1 = darkColorsArray.getColor(0, /* defValue= */ 0)
        val darkColor2 = darkColorsArray.getColor(1, /* defValue= */ 0)
        val darkColor3 = darkColorsArray.getColor(2, /* defValue= */ 0)
        darkColorsArray.recycle()

        // apply sets fields on the newly built AnimationConfig and yields that same object. Any
        // field not assigned here keeps the value the constructor gave it.
        val animationConfig =
            AnimationConfig(context.resources).apply {
                unfoldAnimationStartNormalized =
                    resources
                        .getFloat(R.dimen.licorice_unfold_animation_start_normalized)
                minFps = resources.getFloat(R.dimen.licorice_min_fps)
                maxFps = resources.getFloat(R.dimen.licorice_max_fps)
                minFpsFrameDistance =
                    resources.getFloat(R.dimen.licorice_min_fps_frame_distance)
                maxFpsFrameDistance =
                    resources.getFloat(R.dimen.licorice_max_fps_frame_distance)
            }
        val renderConfig =
            RenderConfig(context.resources).apply {
                frontImagePath = resources.getString(R.string.licorice_front_image_path)
                frontDarkImagePath = resources.getString(R.string.licorice_front_dark_image_path)
                videoFallbackImagePath =
                    resources.getString(R.string.licorice_video_fallback_image_path)
                videoFallbackDarkImagePath =
                    resources.getString(R.string.licorice_video_fallback_dark_image_path)
                staticInternalImagePath =
                    resources.getString(R.string.licorice_static_internal_image_path)
                staticInternalDarkImagePath =
                    resources.getString(R.string.licorice_static_internal_dark_image_path)
            }
        // WallpaperColors takes primary, secondary and tertiary colors in that order, so array
        // entries 0, 1 and 2 fill those slots. The static flag is the only lookup whose resource
        // name has no licorice prefix.
        return LiveBirdsBaseConfig(
            wallpaperColors =
            WallpaperColors(
                Color.valueOf(lightColor1),
                Color.valueOf(lightColor2),
                Color.valueOf(lightColor3),
            ),
            wallpaperDarkColors =
            WallpaperColors(
                Color.valueOf(darkColor1),
                Color.valueOf(darkColor2),
                Color.valueOf(darkColor3),
            ),
            animationConfig = animationConfig,
            renderConfig = renderConfig,
            videoId = R.raw.licorice,
            darkVideoId = R.raw.licorice_dark,
            useStaticWallpaper = resources.getBoolean(R.bool.use_static_wallpaper),
        )
    }
}
