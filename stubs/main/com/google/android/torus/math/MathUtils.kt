// Stand-in for the Torus wallpaper library (not served by any registry).
package com.google.android.torus.math

object MathUtils {
    /** Maps [value] linearly from the range [inMin, inMax] onto [outMin, outMax], unclamped. */
    @JvmStatic
    fun map(value: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float =
        outMin + (value - inMin) / (inMax - inMin) * (outMax - outMin)

    /** The same for long values such as timestamps, computed in double precision. */
    @JvmStatic
    fun map(value: Long, inMin: Long, inMax: Long, outMin: Float, outMax: Float): Float =
        (outMin + (value - inMin).toDouble() / (inMax - inMin) * (outMax - outMin)).toFloat()

    /** Linear interpolation: [start] at amount 0, [end] at amount 1. */
    @JvmStatic
    fun lerp(start: Float, end: Float, amount: Float): Float = start + (end - start) * amount
}
