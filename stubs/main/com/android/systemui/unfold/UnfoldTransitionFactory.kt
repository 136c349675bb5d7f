// Stand-in for SystemUI's unfold library (not served by any registry): builds the hinge angle
// provider and a progress provider that turns hinge angles into transition progress.
package com.android.systemui.unfold

import android.content.Context
import android.hardware.SensorManager
import android.hardware.display.DisplayManager
import android.os.Handler
import com.android.systemui.unfold.config.ResourceUnfoldTransitionConfig
import com.android.systemui.unfold.updates.FoldProvider
import com.android.systemui.unfold.updates.hinge.HingeAngleProvider
import com.android.systemui.unfold.updates.screen.ScreenStatusProvider
import com.android.systemui.unfold.util.EmptyCurrentActivityTypeProvider
import java.util.Optional
import java.util.concurrent.Executor

object UnfoldTransitionFactory {
    /**
     * In this stub only the screen status provider, sensor manager and main handler are used, and
     * every other argument is ignored; SystemUI's factory hands them to the component it builds.
     */
    @JvmStatic
    fun createUnfoldSharedComponent(
        context: Context,
        config: ResourceUnfoldTransitionConfig,
        screenStatusProvider: ScreenStatusProvider,
        foldProvider: FoldProvider,
        activityTypeProvider: EmptyCurrentActivityTypeProvider,
        sensorManager: SensorManager,
        mainHandler: Handler,
        mainExecutor: Executor,
        backgroundExecutor: Executor,
        tracingTagPrefix: String,
        displayManager: DisplayManager,
    ): UnfoldSharedComponent {
        val hingeAngleProvider = HingeAngleProvider(sensorManager, mainHandler)
        val progressProvider = HingeProgressProvider(screenStatusProvider)
        hingeAngleProvider.addCallback(progressProvider::onHingeAngle)
        return UnfoldSharedComponent(progressProvider, hingeAngleProvider)
    }
}

class UnfoldSharedComponent(
    private val unfoldTransitionProvider: UnfoldTransitionProgressProvider,
    val hingeAngleProvider: HingeAngleProvider,
) {
    fun getUnfoldTransitionProvider(): Optional<UnfoldTransitionProgressProvider> =
        Optional.of(unfoldTransitionProvider)
}

/**
 * A transition starts with the first hinge angle between fully folded (0 degrees) and fully open
 * (180 degrees), reports angle / 180 as progress, and finishes at either end. A screen that turns
 * on ends a running transition at full progress.
 */
private class HingeProgressProvider(private val screenStatusProvider: ScreenStatusProvider) :
    UnfoldTransitionProgressProvider, ScreenStatusProvider.ScreenListener {
    private val listeners = mutableListOf<UnfoldTransitionProgressProvider.TransitionProgressListener>()
    private var inTransition = false

    init {
        screenStatusProvider.addCallback(this)
    }

    fun onHingeAngle(angle: Float) {
        val progress = (angle / FULLY_OPEN).coerceIn(0f, 1f)
        if (!inTransition) {
            if (progress == 0f || progress == 1f) return
            inTransition = true
            listeners.forEach { it.onTransitionStarted() }
        }
        listeners.forEach { it.onTransitionProgress(progress) }
        if (progress == 0f || progress == 1f) finish()
    }

    private fun finish() {
        inTransition = false
        listeners.forEach { it.onTransitionFinishing() }
        listeners.forEach { it.onTransitionFinished() }
    }

    override fun onScreenTurnedOn() {
        if (!inTransition) return
        listeners.forEach { it.onTransitionProgress(1f) }
        finish()
    }

    override fun markScreenAsTurnedOn() = onScreenTurnedOn()

    override fun addCallback(listener: UnfoldTransitionProgressProvider.TransitionProgressListener) {
        listeners.add(listener)
    }

    override fun removeCallback(listener: UnfoldTransitionProgressProvider.TransitionProgressListener) {
        listeners.remove(listener)
    }

    override fun destroy() {
        screenStatusProvider.removeCallback(this)
        listeners.clear()
    }

    private companion object {
        const val FULLY_OPEN = 180f
    }
}
