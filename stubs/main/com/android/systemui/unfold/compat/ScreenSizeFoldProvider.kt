// Stand-in for SystemUI's unfold library (not served by any registry).
package com.android.systemui.unfold.compat

import android.content.Context
import android.content.res.Configuration
import com.android.systemui.unfold.updates.FoldProvider
import java.util.concurrent.Executor

/**
 * Takes the device as folded while the smallest screen width is under 600 dp, and tells its
 * callbacks, on their executors, when that changes with a configuration change.
 */
class ScreenSizeFoldProvider(context: Context) : FoldProvider {
    private val callbacks = mutableMapOf<FoldProvider.FoldCallback, Executor>()
    private var isFolded = isFolded(context.resources.configuration)

    override fun registerCallback(callback: FoldProvider.FoldCallback, executor: Executor) {
        callbacks[callback] = executor
    }

    override fun unregisterCallback(callback: FoldProvider.FoldCallback) {
        callbacks.remove(callback)
    }

    fun onConfigurationChange(newConfig: Configuration) {
        val folded = isFolded(newConfig)
        if (folded == isFolded) return
        isFolded = folded
        callbacks.toList().forEach { (callback, executor) ->
            executor.execute { callback.onFoldUpdated(folded) }
        }
    }

    private fun isFolded(config: Configuration) = config.smallestScreenWidthDp < 600
}
