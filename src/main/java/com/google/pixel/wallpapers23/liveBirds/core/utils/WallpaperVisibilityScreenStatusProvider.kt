package com.google.pixel.wallpapers23.liveBirds.core.utils

import android.content.Context
import android.os.SystemClock
import com.android.systemui.unfold.updates.FoldProvider
import com.android.systemui.unfold.updates.screen.ScreenStatusProvider

/**
 * This class is used to connect Torus engine "early wake-up" mechanism to the unfold progress to
 * ensure that users on the outer display don't see partial unfolding effect when unfolding after
 * wallpaper becomes visible. This class uses a proxy to wait till visibility is reported and sends
 * the real animation progress only then.
 *
 * @param context Application context
 * @param foldProvider Instance of SystemUI's fold provider
 * @param progressSender Optional method used to send the unfold progress
 */
class WallpaperVisibilityScreenStatusProvider(
    context: Context,
    private val foldProvider: FoldProvider,
    private val progressSender: ((Float) -> Unit)?
) : ScreenStatusProvider, FoldProvider.FoldCallback {

    private val listeners = mutableListOf<ScreenStatusProvider.ScreenListener>()

    /* In foldable devices, this value keeps the time instant of the last unfolding event, i.e. the
    last time when isFolded flag was set to false. In all other cases, it holds Long.MIN_VALUE.
     */
    private var lastUnfoldTime: Long = Long.MIN_VALUE

    /*
    Variable stating whether the device is currently folded.
     */
    private var isFolded: Boolean = false

    init {
        // Registered for the object's lifetime; destroy() must be called to undo it. Until the
        // first callback arrives, the device is treated as unfolded.
        foldProvider.registerCallback(this, context.mainExecutor)
    }

    fun onWallpaperVisible() {
        // Without the MIN_VALUE check, the subtraction would overflow to a negative number and
        // always pass the 1500 ms test.
        if (lastUnfoldTime != Long.MIN_VALUE &&
            SystemClock.uptimeMillis() - lastUnfoldTime < 1500
        ) {
            // For the first 1500 ms after unfolding the last thing we want to show to
            // the user is the effect being played. So we send a request to open the screen
            // right away and skip the closing animation.
            listeners.forEach { it.onScreenTurnedOn() }
        } else {
            // if device is folded, no need to wake up the screen
            if (!isFolded) {
                // we set progress to 1 and instantly wake up the screen
                progressSender?.invoke(1f)
                // Progress is pushed to 1 before listeners are told the screen is on, so the first
                // visible frame is fully unfolded.
                listeners.forEach { it.markScreenAsTurnedOn() }
            }
        }
    }

    override fun addCallback(listener: ScreenStatusProvider.ScreenListener) {
        listeners.add(listener)
    }

    override fun removeCallback(listener: ScreenStatusProvider.ScreenListener) {
        listeners.remove(listener)
    }

    fun destroy() {
        foldProvider.unregisterCallback(this)
    }

    override fun onFoldUpdated(isFolded: Boolean) {
        this.isFolded = isFolded
        // Folding clears the timestamp, so only a fresh unfold opens the 1500 ms window.
        lastUnfoldTime = if (isFolded) Long.MIN_VALUE else SystemClock.uptimeMillis()
    }
}
