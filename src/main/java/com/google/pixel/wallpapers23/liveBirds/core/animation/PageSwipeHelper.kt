/*
 * Caps the share of the offset range that each page step can move to a quarter; for example, a
 * step of 0.5 with an offset of 1.0 gives 0.5.
 */
package com.google.pixel.wallpapers23.liveBirds.core.animation

import kotlin.math.min

class PageSwipeHelper {
  private var pageSwipe: Int = 4
  private var maxOffsetStep: Float = 1f / pageSwipe

  fun getAdjustedPageOffset(pageOffset: Float, offsetStep: Float): Float {
    val adjustedOffsetStep = min(maxOffsetStep, offsetStep)
    return pageOffset * (adjustedOffsetStep / offsetStep)
  }
}
