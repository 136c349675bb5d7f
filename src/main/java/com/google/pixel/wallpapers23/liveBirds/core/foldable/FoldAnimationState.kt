package com.google.pixel.wallpapers23.liveBirds.core.foldable

/**
 * All possible fold animation states of the live birds wallpaper.
 */
enum class FoldAnimationState {
    //  Unfolded states.
    UNFOLDED_IDLE,
    UNFOLDED_FALLBACK,
    /**
     * Entered again whenever an unfolded, non-fallback update follows FOLDED_IDLE or
     * UNFOLDED_FALLBACK.
     */
    UNFOLDED_PREPARE_INITIAL_ANIMATION,
    UNFOLDED_INITIAL_ANIMATION,
    UNFOLDED_HINGE_TRANSITION_ANIMATION,

    //  Folded states.
    FOLDED_IDLE,
}
