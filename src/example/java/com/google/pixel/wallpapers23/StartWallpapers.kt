/*
 * Runs the three wallpaper services through a WallpaperHost the way the wallpaper system would,
 * and prints the engine's state after each step without asserting anything. JUnit runs the tests
 * in name order: the live runs come first, then the previews, then the static runs, each group in
 * the order 1 to 3. Each run helper attaches a host, drives it with a fixed script of swipes,
 * zooms, commands, configuration changes, sensor events and broadcasts, and reads engine internals
 * by reflection. It then destroys the host. setUp runs before every test and sets the colour
 * property and the hinge sensor before any service is attached.
 */
package com.google.pixel.wallpapers23

import android.app.WallpaperManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.BatteryManager
import android.os.PowerManager
import android.service.wallpaper.WallpaperService
import com.google.pixel.wallpapers23.liveBirds.dynamic.DynamicCMFWallpaperService
import com.google.pixel.wallpapers23.liveBirds.licorice.LicoriceWallpaperService
import com.google.pixel.wallpapers23.liveBirds.porcelain.PorcelainWallpaperService
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.util.ReflectionHelpers
import kotlin.math.roundToInt

/**
 * The start: runs the three wallpapers as the wallpaper system runs them, on Robolectric, and
 * prints what each step gives back. `mvn -q test -Dtest=StartWallpapers -Ddevice.color=BLK`
 * sets the device colour that DynamicCMFWallpaperService reads.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = UNFOLDED)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class StartWallpapers {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * One sensor object is used both for the registration in setUp and for the events that
     * hingeAngle sends, which name it as their source.
     */
    private val hinge = ShadowSensor.newInstance(Sensor.TYPE_HINGE_ANGLE)

    @Before
    fun setUp() {
        // This runs before each test's service is created, so the dynamic service reads the colour
        // given on the command line.
        ShadowSystemProperties.override("ro.boot.hardware.color", System.getProperty("device.color", ""))
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(hinge)
    }

    @Test
    fun live1Licorice() = runLive(LicoriceWallpaperService::class.java)

    @Test
    fun live2Porcelain() = runLive(PorcelainWallpaperService::class.java)

    @Test
    fun live3Dynamic() = runLive(DynamicCMFWallpaperService::class.java)

    @Test
    fun preview1Licorice() = runPreview(LicoriceWallpaperService::class.java)

    @Test
    fun preview2Porcelain() = runPreview(PorcelainWallpaperService::class.java)

    @Test
    fun preview3Dynamic() = runPreview(DynamicCMFWallpaperService::class.java)

    @Test
    @Config(qualifiers = "$STATIC_OVERLAY-$UNFOLDED")
    fun static1Licorice() = runStatic(LicoriceWallpaperService::class.java)

    @Test
    @Config(qualifiers = "$STATIC_OVERLAY-$UNFOLDED")
    fun static2Porcelain() = runStatic(PorcelainWallpaperService::class.java)

    @Test
    @Config(qualifiers = "$STATIC_OVERLAY-$UNFOLDED")
    fun static3Dynamic() = runStatic(DynamicCMFWallpaperService::class.java)

    /**
     * Every step idles afterwards, so posted work and frames run before the next print. The hinge
     * events come only after the unfold has had idle and real time to finish.
     */
    private fun <T : WallpaperService> runLive(service: Class<T>) {
        val host = WallpaperHost(service).attach()
        val name = service.simpleName
        fun print(step: String) = println("$name $step: ${engineState(host)}")
        println("$name engine: ${host.wallpaperEngine.javaClass.simpleName}")
        print("attached")
        host.swipe(0.75f).zoom(0.6f).idle(2000)
        print("swipe and zoom")
        host.command(WallpaperManager.COMMAND_GOING_TO_SLEEP).idle(1000)
        print("going to sleep")
        host.command(WallpaperManager.COMMAND_WAKING_UP).idle(1000)
        print("waking up")
        // A leading + changes only the named qualifiers and keeps the rest of the current
        // configuration, such as night mode.
        host.configure("+$FOLDED")
        print("folded")
        host.configure("+$UNFOLDED")
        print("unfolding")
        // idle advances the looper clock one frame at a time, while waitFor also lets real time
        // pass so the decoder's threads keep up with the unfold.
        host.idle(3000).waitFor(2000)
        print("unfolded")
        hingeAngle(host, 100f)
        print("hinge at 100 degrees")
        hingeAngle(host, 180f)
        host.waitFor(2000)
        print("hinge open")
        host.configure("+night")
        print("dark mode on")
        host.configure("+notnight")
        print("dark mode off")
        powerSave(host, true)
        print("power save on")
        powerSave(host, false)
        print("power save off")
        // The battery state goes out as a sticky broadcast. The 500 ms idle gives the luminance
        // pulse frames to start before the multiplier is read by reflection.
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIsCharging(true)
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED))
        host.idle(500)
        println("$name charging: luminance ${host.field<Any>("animationController").let { 
            it.javaClass.getMethod("getLuminanceMultiplier").invoke(it) }}")
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIsCharging(false)
        println("$name colours: ${host.requestColors()}")
        // substringAfter returns the whole dump when there is no Fold state text, so in that case
        // the whole dump is printed with Fold state in front of it.
        println("$name dump:\n${host.dump().substringAfter("Fold state").let { "Fold state$it" }}")
        host.destroy()
        println("$name destroyed")
    }

    /** The picker's preview: the first active engine unfolds from frame 0 to the last frame, then idles. */
    private fun <T : WallpaperService> runPreview(service: Class<T>) {
        // A preview attach returns without advancing the looper clock or waiting for the video, so
        // the loop below sees the unfold from its first frame.
        val host = WallpaperHost(service).attach(preview = true)
        val name = service.simpleName
        println("$name preview engine: ${host.wallpaperEngine.javaClass.simpleName}, video of ${host.field<Int>("totalFrames")} frames")
        var shown = ""
        // The loop runs at most 301 steps of at least 20 ms each, so a preview that never reaches
        // UNFOLDED_IDLE still ends, after six seconds or more.
        for (step in 0..300) {
            val frame = host.field<Float>("lastFrameRequested")
            val state = engineState(host)
            // One line for each fold state and whole frame; the decoder's state changes every frame.
            val foldAndFrame = "${state.substringBefore(",")} ${frame.roundToInt()}"
            // Frames 2.6 and 3.4 both round to 3, so while the fold state stays the same, the
            // second sample prints nothing.
            if (foldAndFrame != shown) println("$name preview: $state, frame requested $frame")
            shown = foldAndFrame
            if (state.startsWith("fold state UNFOLDED_IDLE")) break
            // A frame at a time, with real time for the decoder's threads.
            host.waitFor(20)
        }
        host.destroy()
    }

    private fun <T : WallpaperService> runStatic(service: Class<T>) {
        val host = WallpaperHost(service).attach()
        val name = service.simpleName
        println("$name static engine: ${host.wallpaperEngine.javaClass.simpleName}")
        println("$name static drawn: ${drawing(host)}")
        // Page offset 1 with zoom 1 moves the crop to the image's right edge with no inset, which
        // is what the static crop test expects.
        host.swipe(1f).zoom(1f).idle(2000)
        println("$name static swipe and zoom: ${drawing(host)}")
        host.configure("+$FOLDED")
        host.swipe(0f).idle(2000)
        println("$name static folded: ${drawing(host)}")
        host.configure("+$UNFOLDED")
        host.swipe(0.5f).idle(2000)
        println("$name static unfolded: ${drawing(host)}")
        println("$name static colours: ${host.requestColors()}")
        host.destroy()
    }

    /** The part of which image the static engine draws on the screen. */
    private fun drawing(host: WallpaperHost<*>): String {
        val image: Bitmap = host.field("currentImage")
        // calculateImageCrop is private, so it is called by reflection. The Rect it returns lies
        // within the image's pixels.
        val crop: Rect = ReflectionHelpers.callInstanceMethod(host.wallpaperEngine, "calculateImageCrop")
        return "${image.width}x${image.height} image, crop $crop"
    }

    /** The fold state now (the dump's is the one of the last frame) and the decoder's state. */
    private fun engineState(host: WallpaperHost<*>): String {
        val controller: Any = host.field("foldableAnimationController")
        // The second argument is returned when the dump has no Current state: text, and it gives
        // none once the trailing newline is cut off.
        val decoder = host.dump().substringAfter("Current state: ", "none\n").substringBefore("\n")
        return "fold state ${controller.javaClass.getMethod("getFoldAnimationState").invoke(controller)}, decoder $decoder"
    }


    private fun hingeAngle(host: WallpaperHost<*>, angle: Float) {
        val sensorManager = shadowOf(app.getSystemService(SensorManager::class.java))
        // The event goes to the listeners registered for the hinge sensor; 500 ms of frames then
        // let the fold controller react to it.
        sensorManager.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(hinge).setValues(floatArrayOf(angle)).build())
        host.idle(500)
    }

    private fun powerSave(host: WallpaperHost<*>, on: Boolean) {
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsPowerSaveMode(on)
        // The shadow only changes what PowerManager reports. The broadcast is what makes the
        // service read the mode again.
        app.sendBroadcast(Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
        host.idle(500)
    }
}

/** Robolectric's default screen is under 600 dp, which the fold provider takes as folded. */
const val UNFOLDED = "sw600dp-w600dp-h900dp"
const val FOLDED = "sw360dp-w360dp-h740dp"

/** The device overlay that only the host's resource package holds: the static wallpaper. */
const val STATIC_OVERLAY = "mcc001"
