package com.google.pixel.wallpapers23.liveBirds.core.foldable

/**
 * Receives the fold state and the fold and unfold transitions that LiveBirdsWallpaperService fans
 * out.
 */
interface FoldableEventListener {
    fun onFoldUpdated(isFolded: Boolean)

    fun onTransitionStarted()

    /** [unfoldProgress] runs from 0 (folded) to 1 (unfolded). */
    fun onTransitionProgress(unfoldProgress: Float)

    fun onTransitionFinishing() {}

    fun onTransitionFinished()
}
