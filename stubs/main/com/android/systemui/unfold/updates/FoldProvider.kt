// Stand-in for SystemUI's unfold library (not served by any registry).
package com.android.systemui.unfold.updates

import java.util.concurrent.Executor

/** Tells its callbacks whether the device is folded. */
interface FoldProvider {
    fun registerCallback(callback: FoldCallback, executor: Executor)

    fun unregisterCallback(callback: FoldCallback)

    fun interface FoldCallback {
        fun onFoldUpdated(isFolded: Boolean)
    }
}
