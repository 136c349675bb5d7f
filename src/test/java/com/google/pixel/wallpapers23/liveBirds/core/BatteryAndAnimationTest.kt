/*
 * Robolectric tests that drive BatteryStatusController with charging broadcasts, drive
 * AnimationController with eased targets and charging changes, and check what each reports. A
 * shadow BatteryManager holds the charging flag and a battery-changed broadcast announces it. The
 * main looper is stepped in 16 ms frames so receivers and animators get to run.
 */
package com.google.pixel.wallpapers23.liveBirds.core

import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import com.google.pixel.wallpapers23.liveBirds.core.animation.AnimationController
import com.google.pixel.wallpapers23.liveBirds.core.broadcast.BatteryStatusController
import com.google.pixel.wallpapers23.liveBirds.core.config.AnimationConfig
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class BatteryAndAnimationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val battery = shadowOf(app.getSystemService(BatteryManager::class.java))

    /** Runs the main looper a frame at a time, so an animator moves on each frame. */
    private fun idle(millis: Long) = repeat((millis / 16).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
    }

    /**
     * The broadcast carries no extras, so the new state exists only in the shadow's charging flag,
     * which must be set before sending; the frame afterwards lets the main looper deliver it.
     */
    private fun plug(charging: Boolean) {
        battery.setIsCharging(charging)
        app.sendBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED))
        idle(16)
    }

    @Test
    fun batteryReportsChargingFromNotChargingOnly() {
        val reports = mutableListOf<Boolean>()
        val controller = BatteryStatusController(app, object : BatteryStatusController.BatteryStatusListener {
            override fun onBatteryStatusChanged(isCharging: Boolean) {
                reports += isCharging
            }
        })
        controller.start(true)
        plug(true)
        plug(false)
        // Not charging before: both states are reported; charging before: nothing is.
        assertEquals(listOf(false, true), reports)
        controller.stop()
        battery.setIsCharging(true)
        // After stop, a restart with the battery already charging must add nothing, even across a
        // not-charging broadcast, so the list still holds only the two earlier reports.
        controller.start(false)
        plug(false)
        assertEquals(listOf(false, true), reports)
    }

    @Test
    fun easingApproachesTheTargetsAndSettles() {
        val animation = AnimationController(AnimationConfig(app.resources))
        animation.pageOffsetTarget = 1f
        animation.zoomLevelTarget = 0.5f
        // One step of 0.1 is expected to land strictly between half and all of the page target,
        // with zoom kept at half of page offset, so both ease by the same share.
        animation.updateEasedValues(0.1f)
        assertTrue(animation.pageOffset > 0.5f && animation.pageOffset < 1f)
        assertEquals(animation.pageOffset / 2, animation.zoomLevel, 0.0001f)
        assertTrue(animation.isAnimationRunning)
        // A step of 2 is expected to reach both targets, after which no animation counts as
        // running.
        animation.updateEasedValues(2f)
        assertFalse(animation.isAnimationRunning)
    }

    @Test
    fun chargingPulsesTheLuminanceOnceAndEndsWhereItStarted() {
        // With the Choreographer paused, frame callbacks run only as the main looper is idled, so
        // the pulse's time follows idle().
        ShadowChoreographer.setPaused(true)
        val config = AnimationConfig(app.resources)
        val animation = AnimationController(config)
        animation.onBatteryStatusChanged(false)
        assertFalse(animation.isAnimationRunning)
        animation.onBatteryStatusChanged(true)
        idle(config.chargeDuration / 2)
        assertEquals(config.maxLuminanceMultiplier, animation.luminanceMultiplier, 0.05f)
        // A second charging report mid-pulse is not expected to restart it: the remaining half
        // plus 50 ms ends it with luminance exactly back at the minimum.
        animation.onBatteryStatusChanged(true)
        idle(config.chargeDuration / 2 + 50)
        assertFalse(animation.isAnimationRunning)
        assertEquals(config.minLuminanceMultiplier, animation.luminanceMultiplier)
    }
}
