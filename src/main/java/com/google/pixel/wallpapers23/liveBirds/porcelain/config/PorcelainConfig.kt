/*
 * Builds the Porcelain wallpaper's LiveBirdsBaseConfig from app resources. It reads three light
 * and three dark colors from typed arrays, fills an AnimationConfig and a RenderConfig with
 * resource values, and wraps the colors in WallpaperColors. The object keeps no state, so each
 * call reads the resources again and returns a new config.
 */
package com.google.pixel.wallpapers23.liveBirds.porcelain.config

import android.app.WallpaperColors
import android.content.Context
import android.graphics.Color
import android.graphics.Color.valueOf
import com.google.pixel.wallpapers23.R
import com.google.pixel.wallpapers23.liveBirds.config.LiveBirdsBaseConfig
import com.google.pixel.wallpapers23.liveBirds.core.config.AnimationConfig
import com.google.pixel.wallpapers23.liveBirds.core.config.RenderConfig

/** Singleton object that holds common Porcelain wallpaper configs. */
object PorcelainConfig {
  /**
   * Lets Java callers call PorcelainConfig.create(context) directly, without going through
   * INSTANCE.
   */
  @JvmStatic
  fun create(context: Context): LiveBirdsBaseConfig {
    val resources = context.resources
    // Wallpaper colors
    val wallpaperColors =
      resources.obtainTypedArray(R.array.porcelain_wallpapers_colors).let {
        // Any of the three indices missing from the array falls back to Color.TRANSPARENT. The
        // array is recycled only after all three colors are read, and the lambda names its
        // parameter _ so that it still refers to the typed array.
        Triple(it.getColor(0, Color.TRANSPARENT),
               it.getColor(1, Color.TRANSPARENT),
               it.getColor(2, Color.TRANSPARENT))
          .also { _ -> it.recycle() }
      }

    // Dark wallpaper colors
    val wallpaperDarkColors =
      resources.obtainTypedArray(R.array.porcelain_wallpapers_dark_colors).let {
        // The dark palette follows the same rules: the same three indices, the same transparent
        // fallback, and recycle after reading.
        Triple(it.getColor(0, Color.TRANSPARENT),
               it.getColor(1, Color.TRANSPARENT),
               it.getColor(2, Color.TRANSPARENT))
          .also { _ -> it.recycle() }
      }

    val animationConfig =
      AnimationConfig(context.resources).apply {
        unfoldAnimationStartNormalized =
          resources.getFloat(R.dimen.porcelain_unfold_animation_start_normalized)
        // Nothing here checks that minFps is no greater than maxFps.
        minFps = resources.getFloat(R.dimen.porcelain_min_fps)
        maxFps = resources.getFloat(R.dimen.porcelain_max_fps)
        minFpsFrameDistance = resources.getFloat(R.dimen.porcelain_min_fps_frame_distance)
        maxFpsFrameDistance = resources.getFloat(R.dimen.porcelain_max_fps_frame_distance)
      }

    val renderConfig =
      RenderConfig(context.resources).apply {
        frontImagePath = resources.getString(R.string.porcelain_front_image_path)
        frontDarkImagePath = resources.getString(R.string.porcelain_front_dark_image_path)
        videoFallbackImagePath =
          resources.getString(R.string.porcelain_video_fallback_img_path)
        videoFallbackDarkImagePath =
          resources.getString(R.string.porcelain_video_fallback_dark_image_path)
        staticInternalImagePath =
          resources.getString(R.string.porcelain_static_internal_image_path)
        staticInternalDarkImagePath =
          resources.getString(R.string.porcelain_static_internal_dark_image_path)
      }

    return LiveBirdsBaseConfig(
      wallpaperColors = WallpaperColors(valueOf(wallpaperColors.first),
                                   valueOf(wallpaperColors.second),
                                   valueOf(wallpaperColors.third)),
      wallpaperDarkColors = WallpaperColors(valueOf(wallpaperDarkColors.first),
                                       valueOf(wallpaperDarkColors.second),
                                       valueOf(wallpaperDarkColors.third)),
      animationConfig = animationConfig,
      renderConfig = renderConfig,
      videoId = R.raw.porcelain,
      darkVideoId = R.raw.porcelain_dark,
      useStaticWallpaper = resources.getBoolean(R.bool.use_static_wallpaper)
    )
  }
}
