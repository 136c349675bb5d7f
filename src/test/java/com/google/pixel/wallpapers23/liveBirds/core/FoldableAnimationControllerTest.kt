/*
 * Tests that step FoldableAnimationController through its fold animation states by calling its
 * fold, fallback, transition and initial-animation methods directly, reading foldAnimationState
 * after each call. The idle() helper builds an unfolded controller and skips its initial
 * animation, which most cases use as their starting point. The cases cover which state each
 * constructor flag combination starts in, which calls are ignored in which state, and when a
 * registered listener hears a change.
 */
package com.google.pixel.wallpapers23.liveBirds.core

import com.google.pixel.wallpapers23.liveBirds.core.foldable.FoldAnimationState
import com.google.pixel.wallpapers23.liveBirds.core.foldable.FoldAnimationState.FOLDED_IDLE
import com.google.pixel.wallpapers23.liveBirds.core.foldable.FoldAnimationState.UNFOLDED_FALLBACK
import com.google.pixel.wallpapers23.liveBirds.core.foldable.FoldAnimationState.UNFOLDED_HINGE_TRANSITION_ANIMATION
import com.google.pixel.wallpapers23.liveBirds.core.foldable.FoldAnimationState.UNFOLDED_IDLE
import com.google.pixel.wallpapers23.liveBirds.core.foldable.FoldAnimationState.UNFOLDED_INITIAL_ANIMATION
import com.google.pixel.wallpapers23.liveBirds.core.foldable.FoldAnimationState.UNFOLDED_PREPARE_INITIAL_ANIMATION
import com.google.pixel.wallpapers23.liveBirds.core.foldable.FoldableAnimationController
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FoldableAnimationControllerTest {
    private fun idle() = FoldableAnimationController().apply { skipInitialUnfoldAnimation() }

    @Test
    fun startingStateFollowsFoldAndFallback() {
        assertEquals(UNFOLDED_PREPARE_INITIAL_ANIMATION, FoldableAnimationController().foldAnimationState)
        // Folded wins over fallback: with both flags set the start is FOLDED_IDLE, not
        // UNFOLDED_FALLBACK.
        assertEquals(FOLDED_IDLE, FoldableAnimationController(isFolded = true, isFallback = true).foldAnimationState)
        assertEquals(UNFOLDED_FALLBACK, FoldableAnimationController(isFallback = true).foldAnimationState)
    }

    @Test
    fun initialAnimationRunsFromPrepareOnly() {
        val controller = FoldableAnimationController()
        // Finishing before any start is expected to leave the prepare state untouched.
        controller.initialUnfoldAnimationFinished()
        assertEquals(UNFOLDED_PREPARE_INITIAL_ANIMATION, controller.foldAnimationState)
        controller.initialUnfoldAnimationStarted()
        assertEquals(UNFOLDED_INITIAL_ANIMATION, controller.foldAnimationState)
        // Skipping has no effect once the initial animation has started; only its finish moves on
        // to UNFOLDED_IDLE.
        controller.skipInitialUnfoldAnimation()
        assertEquals(UNFOLDED_INITIAL_ANIMATION, controller.foldAnimationState)
        controller.initialUnfoldAnimationFinished()
        assertEquals(UNFOLDED_IDLE, controller.foldAnimationState)
    }

    @Test
    fun unfoldingOrLeavingFallbackPreparesTheInitialAnimationAgain() {
        val controller = idle()
        controller.onFoldUpdated(true)
        assertEquals(FOLDED_IDLE, controller.foldAnimationState)
        // Leaving folded, like leaving fallback below, returns to preparing the initial animation
        // rather than to UNFOLDED_IDLE.
        controller.onFoldUpdated(false)
        assertEquals(UNFOLDED_PREPARE_INITIAL_ANIMATION, controller.foldAnimationState)
        controller.updateFallbackState(true)
        assertEquals(UNFOLDED_FALLBACK, controller.foldAnimationState)
        controller.updateFallbackState(false)
        assertEquals(UNFOLDED_PREPARE_INITIAL_ANIMATION, controller.foldAnimationState)
    }

    @Test
    fun hingeTransitionStartsOnlyFromIdleAndRecordsProgress() {
        val preparing = FoldableAnimationController()
        // From the prepare state a hinge transition start is ignored; only an idle controller
        // enters it.
        preparing.onTransitionStarted()
        assertEquals(UNFOLDED_PREPARE_INITIAL_ANIMATION, preparing.foldAnimationState)
        val controller = idle()
        controller.onTransitionStarted()
        controller.onTransitionProgress(0.4f)
        assertEquals(UNFOLDED_HINGE_TRANSITION_ANIMATION, controller.foldAnimationState)
        // The progress is stored exactly as given.
        assertEquals(0.4f, controller.unfoldProgress)
        controller.onTransitionFinished()
        assertEquals(UNFOLDED_IDLE, controller.foldAnimationState)
    }

    @Test
    fun initialFoldStateIsIgnoredOnceAFoldEventArrived() {
        val controller = idle()
        controller.updateInitialFoldState(true)
        assertEquals(FOLDED_IDLE, controller.foldAnimationState)
        // Once a fold event has arrived, a later initial fold state of folded is dropped, leaving
        // the prepare state that the unfold set.
        controller.onFoldUpdated(false)
        controller.updateInitialFoldState(true)
        assertEquals(UNFOLDED_PREPARE_INITIAL_ANIMATION, controller.foldAnimationState)
    }

    @Test
    fun listenerHearsRealChangesBeforeTheStateIsAssigned() {
        val controller = idle()
        val heard = mutableListOf<Pair<FoldAnimationState, FoldAnimationState>>()
        controller.registerFoldableStateChangedListener(object : FoldableAnimationController.FoldableStateChangedListener {
            override fun onStateChanged(state: FoldAnimationState) {
                // Each record pairs the field read inside the callback with the new state, so a
                // pair with differing states shows the callback runs before the field is assigned.
                heard += controller.foldAnimationState to state
            }
        })
        // Fallback off while already not in fallback changes nothing, so no listener call is
        // expected.
        controller.updateFallbackState(false)
        controller.onFoldUpdated(true)
        // After unregistering, the unfold back to the prepare state is not heard, leaving one
        // record.
        controller.unregisterFoldableStateChangedListener()
        controller.onFoldUpdated(false)
        assertEquals(listOf(UNFOLDED_IDLE to FOLDED_IDLE), heard)
    }
}
