/*
 * Smooths a page offset and a zoom level toward targets that callers set, and pulses a luminance
 * multiplier when charging starts. Callers write the targets, then call updateEasedValues every
 * frame with the elapsed time. isAnimationRunning tells them whether more frames are still needed.
 */
package com.google.pixel.wallpapers23.liveBirds.core.animation

import android.animation.ObjectAnimator

import androidx.annotation.Keep

import com.google.android.torus.utils.animation.EasingUtils
import com.google.pixel.wallpapers23.liveBirds.core.config.AnimationConfig

import kotlin.math.abs

class AnimationController(private val config: AnimationConfig) {

  var pageOffset: Float = 0f
    private set
  var pageOffsetTarget: Float = 0f
  var zoomLevel: Float = 0f
    private set
  var zoomLevelTarget: Float = 0f

  // Animated by name through exposureAnimator.
  @get:Keep
  @set:Keep
  var luminanceMultiplier: Float = 1.0f

  /**
   * Plays min to max and back to min over chargeDuration, writing luminanceMultiplier through its
   * setter by name, which is why those accessors carry Keep.
   */
  private val exposureAnimator: ObjectAnimator =
    ObjectAnimator.ofFloat(
        this,
        "luminanceMultiplier",
        config.minLuminanceMultiplier,
        config.maxLuminanceMultiplier,
        config.minLuminanceMultiplier
      )
      .setDuration(config.chargeDuration)

  fun updateEasedValues(deltaTime: Float) {
    pageOffset =
      EasingUtils.calculateEasing(pageOffset, pageOffsetTarget, config.pageOffsetEasing, deltaTime)
    zoomLevel = EasingUtils.calculateEasing(zoomLevel, zoomLevelTarget, config.zoomEasing, deltaTime)
  }

  fun onBatteryStatusChanged(charging: Boolean) {
    // A not-charging report does nothing, so a pulse that is already running always plays to its
    // end.
    if (charging && !exposureAnimator.isRunning) {
      exposureAnimator.start()
    }
  }

  /**
   * The 0.0001 tolerance lets tiny leftover differences count as settled.
   */
  val isAnimationRunning
    get() =
      (abs(pageOffset - pageOffsetTarget) > 0.0001f ||
        abs(zoomLevel - zoomLevelTarget) > 0.0001f ||
        exposureAnimator.isRunning)
}
