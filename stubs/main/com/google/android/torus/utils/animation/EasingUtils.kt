// Stand-in for the Torus wallpaper library (not served by any registry).
package com.google.android.torus.utils.animation

import kotlin.math.exp

object EasingUtils {
    /**
     * Eases [current] towards [target]: [easing] is the rate per second at which the gap closes,
     * so the result does not depend on the frame rate. [deltaTime] is in seconds.
     */
    @JvmStatic
    fun calculateEasing(current: Float, target: Float, easing: Float, deltaTime: Float): Float =
        target + (current - target) * exp(-easing * deltaTime)
}
