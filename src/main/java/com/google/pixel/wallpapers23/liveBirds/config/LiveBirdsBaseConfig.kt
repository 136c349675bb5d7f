package com.google.pixel.wallpapers23.liveBirds.config

import android.app.WallpaperColors

import androidx.annotation.RawRes

import com.google.pixel.wallpapers23.liveBirds.core.config.AnimationConfig
import com.google.pixel.wallpapers23.liveBirds.core.config.RenderConfig

/**
 * Contains configuration and resources used by the wallpaper, e.g. colors and videos.
 */
data class LiveBirdsBaseConfig(
  private val wallpaperColors: WallpaperColors,
  val wallpaperDarkColors: WallpaperColors,
  val animationConfig: AnimationConfig,
  val renderConfig: RenderConfig,
  @field:RawRes val videoId: Int,
  @field:RawRes val darkVideoId: Int,
  val useStaticWallpaper: Boolean
)
