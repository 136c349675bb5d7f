/*
 * Turns fold, fallback and hinge-transition events into a single FoldAnimationState and reports
 * each change to at most one registered listener. The fold and fallback flags feed
 * updateFoldAnimationState, which picks FOLDED_IDLE or UNFOLDED_FALLBACK, or returns to the
 * prepare state when unfolding out of either. The initial-animation and hinge-transition callbacks
 * move the unfolded states forward only from the state they expect. unfoldProgress is only stored
 * for readers and never affects the state.
 */
package com.google.pixel.wallpapers23.liveBirds.core.foldable

import android.util.Log

/**
 * Controller for all foldable animations. The controller receives foldable events and
 * translates them into a [FoldAnimationState] which is reported to a registered
 * [FoldableStateChangedListener].
 */
class FoldableAnimationController(
    private var isFolded: Boolean = false,
    private var isFallback: Boolean = false
) : FoldableEventListener {

    companion object {
        private val TAG = FoldableAnimationController::class.java.simpleName
    }

    /**
     * Defines the listener interface for the current fold animation state.
     */
    interface FoldableStateChangedListener {
        fun onStateChanged(state: FoldAnimationState)
    }

    private var initialFoldProvided = false
    /**
     * Starts at 1f and changes only through onTransitionProgress; it is not reset when a
     * transition finishes.
     */
    var unfoldProgress = 1f
        private set
    var foldAnimationState = FoldAnimationState.UNFOLDED_PREPARE_INITIAL_ANIMATION
        private set

    private var foldableStateChangedListener: FoldableStateChangedListener? = null

    init {
        // Applies the constructor flags, so a folded or fallback start replaces the prepare state;
        // no listener can be registered yet, so this first state is never reported.
        updateFoldAnimationState()
    }

    fun initialUnfoldAnimationStarted() {
        if (foldAnimationState == FoldAnimationState.UNFOLDED_PREPARE_INITIAL_ANIMATION) {
            changeFoldAnimationState(FoldAnimationState.UNFOLDED_INITIAL_ANIMATION)
        }
    }

    fun skipInitialUnfoldAnimation() {
        if (foldAnimationState == FoldAnimationState.UNFOLDED_PREPARE_INITIAL_ANIMATION) {
            changeFoldAnimationState(FoldAnimationState.UNFOLDED_IDLE)
        }
    }

    fun initialUnfoldAnimationFinished() {
        if (foldAnimationState == FoldAnimationState.UNFOLDED_INITIAL_ANIMATION) {
            changeFoldAnimationState(FoldAnimationState.UNFOLDED_IDLE)
        }
    }

    fun updateFallbackState(isFallback: Boolean) {
        this.isFallback = isFallback
        updateFoldAnimationState()
    }

    fun updateInitialFoldState(isFolded: Boolean) {
        // After onFoldUpdated has delivered a real fold value, initial hints are ignored so they
        // cannot override it.
        if (initialFoldProvided) {
            return
        }
        this.isFolded = isFolded
        updateFoldAnimationState()
    }


    //  FoldableEventListener implementation.
    override fun onFoldUpdated(isFolded: Boolean) {
        this.initialFoldProvided = true
        this.isFolded = isFolded
        updateFoldAnimationState()
    }

    override fun onTransitionStarted() {
        // A hinge transition is only animated from UNFOLDED_IDLE; if it starts during the initial
        // animation, while folded or in fallback, it is ignored, and onTransitionFinished then
        // does nothing.
        if (foldAnimationState == FoldAnimationState.UNFOLDED_IDLE) {
            changeFoldAnimationState(FoldAnimationState.UNFOLDED_HINGE_TRANSITION_ANIMATION)
        }
    }

    override fun onTransitionProgress(unfoldProgress: Float) {
        this.unfoldProgress = unfoldProgress
    }

    override fun onTransitionFinished() {
        if (foldAnimationState == FoldAnimationState.UNFOLDED_HINGE_TRANSITION_ANIMATION) {
            changeFoldAnimationState(FoldAnimationState.UNFOLDED_IDLE)
        }
    }


    //  Helper methods.
    private fun updateFoldAnimationState() {
        val state =
            if (isFolded) { //  Fold state.
                FoldAnimationState.FOLDED_IDLE
            } else { //  Unfold state.
                if (isFallback) { //  Fallback version.
                    FoldAnimationState.UNFOLDED_FALLBACK
                } else { //  Start unfold animations.
                    //  If we come from FOLDED_IDLE or UNFOLDED_FALLBACK we change to the prepare
                    //  animation state; otherwise the current state is kept.
                    when (foldAnimationState) {
                        // Example: folded, then onFoldUpdated(false) with fallback off gives
                        // FOLDED_IDLE to UNFOLDED_PREPARE_INITIAL_ANIMATION; the same call while
                        // already UNFOLDED_IDLE keeps UNFOLDED_IDLE, so no animation restarts.
                        FoldAnimationState.FOLDED_IDLE, FoldAnimationState.UNFOLDED_FALLBACK -> {
                            FoldAnimationState.UNFOLDED_PREPARE_INITIAL_ANIMATION
                        }
                        else -> {
                            foldAnimationState
                        }
                    }
                }
            }
        changeFoldAnimationState(state)
    }

    fun registerFoldableStateChangedListener(listener: FoldableStateChangedListener) {
        this.foldableStateChangedListener = listener
    }

    fun unregisterFoldableStateChangedListener() {
        this.foldableStateChangedListener = null
    }

    private fun changeFoldAnimationState(newState: FoldAnimationState) {
        // The listener runs before the field is assigned, so reading foldAnimationState inside
        // onStateChanged still returns the previous state; the log and the assignment also run
        // when the state is unchanged.
        if (foldAnimationState != newState) {
            foldableStateChangedListener?.onStateChanged(newState)
        }

        Log.d(TAG, "fold state changed from $foldAnimationState to $newState")
        this.foldAnimationState = newState
    }
}
