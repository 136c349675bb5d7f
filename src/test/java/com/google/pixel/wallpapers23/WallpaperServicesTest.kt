/*
 * Attaches each wallpaper service through WallpaperHost on Robolectric, on an unfolded screen
 * unless a test changes it, and asserts on what the engines do. The tests cover engine choice and
 * colours, the decoder's cycle, fold states and the hinge sensor, static cropping, easing of
 * swipes and zoom, dark mode, power save, charging, the preview and the dump. Private state is
 * read through host.field and reflection. idle advances the looper's frames, and waitFor adds real
 * time for the decoder's threads. Each test builds its own host.
 */
package com.google.pixel.wallpapers23

import android.app.WallpaperManager
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.PowerManager
import android.service.wallpaper.WallpaperService
import com.google.pixel.wallpapers23.liveBirds.LiveBirdsEngine
import com.google.pixel.wallpapers23.liveBirds.StaticBirdsEngine
import com.google.pixel.wallpapers23.liveBirds.core.animation.AnimationController
import com.google.pixel.wallpapers23.liveBirds.core.foldable.FoldAnimationState
import com.google.pixel.wallpapers23.liveBirds.core.foldable.FoldAnimationState.FOLDED_IDLE
import com.google.pixel.wallpapers23.liveBirds.core.foldable.FoldAnimationState.UNFOLDED_FALLBACK
import com.google.pixel.wallpapers23.liveBirds.core.foldable.FoldAnimationState.UNFOLDED_HINGE_TRANSITION_ANIMATION
import com.google.pixel.wallpapers23.liveBirds.core.foldable.FoldAnimationState.UNFOLDED_IDLE
import com.google.pixel.wallpapers23.liveBirds.core.foldable.FoldAnimationState.UNFOLDED_INITIAL_ANIMATION
import com.google.pixel.wallpapers23.liveBirds.core.foldable.FoldAnimationState.UNFOLDED_PREPARE_INITIAL_ANIMATION
import com.google.pixel.wallpapers23.liveBirds.core.foldable.FoldableAnimationController
import com.google.pixel.wallpapers23.liveBirds.core.utils.GraphicsUtils
import com.google.pixel.wallpapers23.liveBirds.dynamic.DynamicCMFWallpaperService
import com.google.pixel.wallpapers23.liveBirds.licorice.LicoriceWallpaperService
import com.google.pixel.wallpapers23.liveBirds.porcelain.PorcelainWallpaperService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.util.ReflectionHelpers

/** What the wallpapers do, through the services as the wallpaper system attaches them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = UNFOLDED)
class WallpaperServicesTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A non-preview attach also waits for the live engine's background video load before it
     * returns.
     */
    private fun <T : WallpaperService> attach(service: Class<T>) = WallpaperHost(service).attach()

    private fun foldState(host: WallpaperHost<*>): FoldAnimationState =
        host.field<FoldableAnimationController>("foldableAnimationController").foldAnimationState


    @Test
    fun licoriceMakesTheLiveEngineWithLicoriceColours() {
        val host = attach(LicoriceWallpaperService::class.java)
        assertTrue(host.wallpaperEngine is LiveBirdsEngine)
        // requestColors idles and then returns what the engine last reported through
        // onWallpaperColorsChanged; the !! fails if nothing was reported.
        assertEquals(0xFF101820.toInt(), host.requestColors()!!.primaryColor.toArgb())
    }

    @Test
    fun porcelainMakesTheLiveEngineWithPorcelainColours() {
        val host = attach(PorcelainWallpaperService::class.java)
        assertTrue(host.wallpaperEngine is LiveBirdsEngine)
        assertEquals(0xFF4A443C.toInt(), host.requestColors()!!.primaryColor.toArgb())
    }

    @Test
    fun dynamicPicksLicoriceForBlackAndPorcelainOtherwise() {
        // Each attach creates a new service, and each one gives the colours for the property value
        // set just before it.
        ShadowSystemProperties.override("ro.boot.hardware.color", "BLK")
        assertEquals(0xFF101820.toInt(), attach(DynamicCMFWallpaperService::class.java).requestColors()!!.primaryColor.toArgb())
        ShadowSystemProperties.override("ro.boot.hardware.color", "SLV")
        assertEquals(0xFF4A443C.toInt(), attach(DynamicCMFWallpaperService::class.java).requestColors()!!.primaryColor.toArgb())
    }

    @Test
    fun videoIsIndexedAndRequestedFramesRunTheDecodersWholeCycle() {
        val host = attach(LicoriceWallpaperService::class.java)
        // 30 matches the frame count of the raw licorice video.
        assertEquals(30, host.field<Int>("totalFrames"))
        // Two seconds of real time lets the decoder run, flush and reach its idle release.
        host.waitFor(2000)
        val log = ShadowLog.getLogsForTag("FrameDecoder").joinToString("\n") { it.msg }
        // [\s\S]* spans line breaks, so the three transitions only need to appear in this order
        // somewhere in the log.
        assertTrue(log, Regex("CONFIGURED to RUNNING[\\s\\S]*RUNNING to FLUSHED[\\s\\S]*to RELEASED").containsMatchIn(log))
        assertTrue(host.dump().contains("Current state: RELEASED"))
    }

    @Test
    fun foldUnfoldAndHingeReachTheFoldStatesAndTheHingeSensorRunsWhileVisible() {
        val sensorManager = shadowOf(app.getSystemService(SensorManager::class.java))
        val hinge = ShadowSensor.newInstance(Sensor.TYPE_HINGE_ANGLE)
        sensorManager.addSensor(hinge)
        // The sensor is added before attach, and two seconds let the initial unfold finish before
        // any hinge event.
        val host = attach(LicoriceWallpaperService::class.java).waitFor(2000)
        fun angle(degrees: Float) = sensorManager.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(hinge).setValues(floatArrayOf(degrees)).build())
        angle(100f)
        assertEquals(UNFOLDED_HINGE_TRANSITION_ANIMATION, foldState(host))
        angle(180f)
        assertEquals(UNFOLDED_IDLE, foldState(host))
        host.configure("+$FOLDED")
        assertEquals(FOLDED_IDLE, foldState(host))
        // The unfold is set up by hand instead of through configure, which would idle 100 ms, so
        // that only 16 ms pass and the initial animation is caught while it is still running.
        RuntimeEnvironment.setQualifiers("+$UNFOLDED")
        host.service.onConfigurationChanged(Configuration(app.resources.configuration))
        host.idle(16)
        assertEquals(UNFOLDED_INITIAL_ANIMATION, foldState(host))
        // Hiding the wallpaper must remove the hinge listener, and showing it again must add it
        // back.
        host.setVisible(false)
        assertFalse(sensorManager.hasListener(host.service.let { ReflectionHelpers.getField(it, "hingeAngleProvider") }))
        host.setVisible(true)
        assertTrue(sensorManager.hasListener(host.service.let { ReflectionHelpers.getField(it, "hingeAngleProvider") }))
    }

    @Test
    @Config(qualifiers = "$STATIC_OVERLAY-$UNFOLDED")
    fun staticEngineCropsTheInternalImageByPageAndZoomAndShowsTheFrontImageFolded() {
        val host = attach(LicoriceWallpaperService::class.java)
        assertTrue(host.wallpaperEngine is StaticBirdsEngine)
        fun crop(): Rect = ReflectionHelpers.callInstanceMethod(host.wallpaperEngine, "calculateImageCrop")
        // The 480x300 image on a 600x900 screen: a 200x300 window, inset by 5% at zoom level 0.
        assertEquals(Rect(10, 15, 190, 285), crop())
        // At zoom 1 the 5% inset is gone, leaving the whole 200x300 window.
        host.zoom(1f).idle(1000)
        assertEquals(Rect(0, 0, 200, 300), crop())
        host.swipe(1f).idle(1000)
        // Page offset 1 puts the window at the right edge: left = 480 − 200 = 280.
        assertEquals(Rect(280, 0, 480, 300), crop())
        host.configure("+$FOLDED")
        host.swipe(0f).idle(1000)
        // Folded, the engine shows its front image, which is 120 pixels wide instead of 480.
        assertEquals(120, host.field<Bitmap>("currentImage").width)
    }

    @Test
    fun swipeAndZoomEaseAndSleepAndWakeSetTheZoomTarget() {
        // Once the decoder is released and nothing eases, the frame callback has stopped.
        val host = attach(LicoriceWallpaperService::class.java).waitFor(2000)
        val animation = host.field<AnimationController>("animationController")
        // The zoom eases toward 0.6, and 1.5 s is long enough for it to arrive.
        host.zoom(0.6f).idle(1500)
        assertEquals(0.6f, animation.zoomLevel, 0.001f)
        host.swipe(1f, 0.5f).idle(1500)
        assertEquals(0.5f, animation.pageOffset, 0.001f)
        // The zoom target changes as soon as the command is handled, before any easing.
        host.command(WallpaperManager.COMMAND_GOING_TO_SLEEP)
        assertEquals(1f, animation.zoomLevelTarget)
        host.command(WallpaperManager.COMMAND_WAKING_UP)
        assertEquals(0f, animation.zoomLevelTarget)
    }

    @Test
    fun darkModeLoadsTheDarkImagesAndVideo() {
        val host = attach(LicoriceWallpaperService::class.java)
        // The first pixel of an asset identifies which image is being shown.
        fun asset(name: String) = GraphicsUtils.loadTexture(app.assets, "images/$name.png").getPixel(0, 0)
        fun shown() = listOf(host.field<Bitmap>("externalImage"),
            ReflectionHelpers.getField<Bitmap>(host.field("videoRenderController"), "fallbackTexture")).map { it.getPixel(0, 0) }
        // The light video input is kept so the test can check that dark mode replaced it with a
        // new one.
        val lightVideo = host.field<Any>("videoInput")
        host.configure("+night")
        assertEquals(listOf(asset("licorice_front_dark"), asset("licorice_fallback_dark")), shown())
        assertNotSame(lightVideo, host.field<Any>("videoInput"))
        host.configure("+notnight")
        assertEquals(listOf(asset("licorice_front"), asset("licorice_fallback")), shown())
    }

    @Test
    fun powerSaveGivesTheFallbackAndFreezesSwipes() {
        val host = attach(LicoriceWallpaperService::class.java)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(true)
        app.sendBroadcast(Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
        // idle lets the power-save receiver run before the swipe is sent.
        host.idle().swipe(1f)
        assertEquals(UNFOLDED_FALLBACK, foldState(host))
        // The page target stays at 0 even after a swipe to 1, so swipes are frozen.
        assertEquals(0f, host.field<AnimationController>("animationController").pageOffsetTarget)
    }

    @Test
    fun pluggingInStartsTheLuminancePulse() {
        val host = attach(LicoriceWallpaperService::class.java)
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIsCharging(true)
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED))
        // 700 ms of frames gives the pulse time to raise the multiplier above 1.2.
        host.idle(700)
        assertTrue(host.field<AnimationController>("animationController").luminanceMultiplier > 1.2f)
    }

    @Test
    fun previewLoadsTheVideoAtOnceAndUnfoldsFromTheFirstFrameToTheLast() {
        // A preview attach does not wait for the background load, yet the frame count is already
        // known.
        val host = WallpaperHost(LicoriceWallpaperService::class.java).attach(preview = true)
        assertEquals(30, host.field<Int>("totalFrames"))
        val frames = mutableListOf<Float>()
        do {
            host.waitFor(20)
            frames += host.field<Float>("lastFrameRequested")
        } while (foldState(host) in setOf(UNFOLDED_PREPARE_INITIAL_ANIMATION, UNFOLDED_INITIAL_ANIMATION) && frames.size < 300)
        assertEquals(UNFOLDED_IDLE, foldState(host))
        assertEquals(0f, frames.first())
        // The last of the 30 frames is index 29, allowed to be off by up to 0.15.
        assertEquals(29f, frames.last(), 0.15f)
        // A decoder crash falls back until the next resume, which may come between two frames here.
        assertEquals(emptyList<String>(), ShadowLog.getLogsForTag("LiveBirdsEngine").map { it.msg })
    }

    @Test
    fun dumpPrintsTheFoldStateAndTheDecoderState() {
        // The fold state line must come directly before the decoder's section in the dump.
        val dump = attach(DynamicCMFWallpaperService::class.java).dump()
        assertTrue(dump.contains("Fold state: UNFOLDED_IDLE\nFrame decoder ("))
        assertTrue(dump.contains("Current state: "))
    }
}
