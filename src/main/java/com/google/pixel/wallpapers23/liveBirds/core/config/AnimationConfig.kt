/*
 * Reads animation tuning from float dimension resources once, at construction. The frame-rate and
 * unfold fields are mutable defaults that callers may overwrite.
 */
package com.google.pixel.wallpapers23.liveBirds.core.config

import android.content.res.Resources

import com.google.pixel.wallpapers23.R

data class AnimationConfig(private val res: Resources) {
  /**
   * toLong() truncates toward zero, so 1500.9 becomes 1500; AnimationController uses this value as
   * the animator duration in milliseconds.
   */
  val chargeDuration = res.getFloat(R.dimen.charge_duration).toLong()
  val minLuminanceMultiplier: Float = res.getFloat(R.dimen.luminance_multiplier_min)
  val maxLuminanceMultiplier: Float = res.getFloat(R.dimen.luminance_multiplier_max)
  val pageOffsetEasing: Float = res.getFloat(R.dimen.page_offset_easing)
  val zoomEasing: Float = res.getFloat(R.dimen.zoom_easing)
  val maxZoom: Float = res.getFloat(R.dimen.zoom_max)
  val frontMinZoom: Float = res.getFloat(R.dimen.front_img_zoom_min)
  val frontMaxZoom: Float = res.getFloat(R.dimen.front_img_zoom_max)
  var minFps = 120f
  var maxFps = 120f
  var minFpsFrameDistance = 1f
  var maxFpsFrameDistance = 1f

  var unfoldAnimationStartNormalized = 0f
}
