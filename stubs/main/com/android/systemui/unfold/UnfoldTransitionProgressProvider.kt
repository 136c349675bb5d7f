// Stand-in for SystemUI's unfold library (not served by any registry).
package com.android.systemui.unfold

/** Reports the fold and unfold transitions to its callbacks. */
interface UnfoldTransitionProgressProvider {
    fun addCallback(listener: TransitionProgressListener)

    fun removeCallback(listener: TransitionProgressListener)

    fun destroy()

    interface TransitionProgressListener {
        fun onTransitionStarted() {}

        /** [progress] runs from 0 (folded) to 1 (unfolded). */
        fun onTransitionProgress(progress: Float) {}

        fun onTransitionFinishing() {}

        fun onTransitionFinished() {}
    }
}
