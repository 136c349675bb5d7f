package com.google.pixel.wallpapers23.liveBirds.core.utils

import android.util.Size
import com.google.android.torus.utils.extensions.aspectRatio
import kotlin.math.abs

object FoldableUtils {
    private val FOLDABLE_EXTERNAL_SCREEN_SIZE = Size(1080, 2092)
    private val FOLDABLE_INTERNAL_SCREEN_SIZE = Size(2208, 1840)

    // Compares portrait-normalized aspect ratios and reports whether the screen is closer to the
    // external (cover) display than to the internal one.
    fun isExternalDisplay(screenSize: Size): Boolean {
        var screenAspectRatio: Float = screenSize.aspectRatio
        // Folding the ratio to at most 1 makes portrait and landscape compare alike: the cover
        // size gives about 0.516 and the inner size 1840/2208 ≈ 0.833.
        if (screenAspectRatio > 1) {
            screenAspectRatio = 1 / screenAspectRatio
        }
        val externalDisplayAspectRatio: Float = FOLDABLE_EXTERNAL_SCREEN_SIZE.aspectRatio.let {
            if (it > 1) 1 / it else it
        }
        val internalDisplayAspectRatio: Float = FOLDABLE_INTERNAL_SCREEN_SIZE.aspectRatio.let {
            if (it > 1) 1 / it else it
        }
        // Normalized ratios below the midpoint, about 0.675, count as external; an exact tie
        // counts as internal.
        return abs(screenAspectRatio - externalDisplayAspectRatio) <
                abs(screenAspectRatio - internalDisplayAspectRatio)
    }
}
