package com.google.pixel.wallpapers23

import android.app.WallpaperColors
import android.app.WallpaperManager
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.graphics.RectF
import android.service.wallpaper.IWallpaperConnection
import android.service.wallpaper.IWallpaperEngine
import android.service.wallpaper.IWallpaperService
import android.service.wallpaper.WallpaperService
import android.view.IWindow
import android.view.WindowManager
import com.google.pixel.wallpapers23.liveBirds.LiveBirdsEngine
import java.io.FileDescriptor
import java.io.PrintWriter
import java.io.StringWriter
import java.util.concurrent.ExecutorService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowTrace
import org.robolectric.util.ReflectionHelpers

/**
 * Does what the wallpaper system does with a wallpaper service: binds it, attaches an engine
 * through the IWallpaperService binder and talks to that engine as the system and a person would.
 * Robolectric has no wallpaper system, so the start and the tests use this one.
 */
class WallpaperHost<T : WallpaperService>(serviceClass: Class<T>) : IWallpaperConnection.Stub() {
    init {
        // Frames come as the main looper's clock advances, one every 15 ms, as on a device.
        ShadowChoreographer.setPaused(true)
        // A device's Trace lets the decoder begin its DecoderStarted section again after a flush;
        // Robolectric's throws unless told to only warn.
        ShadowTrace.doNotUseSetCrashOnIncorrectUsage(false)
    }

    private val controller = Robolectric.buildService(serviceClass).create()
    val service: T = controller.get()
    private val windowToken = Binder()
    private lateinit var engineBinder: IWallpaperEngine
    var colors: WallpaperColors? = null
        private set

    /** The wallpaper system's engine that the service made. */
    val engine: WallpaperService.Engine
        get() = ReflectionHelpers.getField(engineBinder, "mEngine")

    /** Attaches a visible engine, the picker's preview if [preview]; a wallpaper then draws its first frames. */
    fun attach(width: Int = 1080, height: Int = 2340, preview: Boolean = false): WallpaperHost<T> {
        IWallpaperService.Stub.asInterface(service.onBind(null)).attach(
            this, windowToken, WindowManager.LayoutParams.TYPE_WALLPAPER, preview, width, height,
            Rect(), 0, WallpaperManager.FLAG_SYSTEM, null,
        )
        if (preview) shadowOf(Looper.getMainLooper()).idle() else idle()
        engineBinder.setVisibility(true)
        // A preview has loaded its video at once; its frames, from the first, are left to the caller.
        return if (preview) this else awaitVideo()
    }

    /** The engine that the service made for the attached wallpaper. */
    val wallpaperEngine: Any
        get() = ReflectionHelpers.getField(engine, "wallpaperEngine")

    /** A private field of the service's engine, as a debugger would read it. */
    fun <F> field(name: String): F = ReflectionHelpers.getField(wallpaperEngine, name)

    /** The live engine loads its video on a background thread: waits for that, then idles. */
    fun awaitVideo(): WallpaperHost<T> {
        val wallpaperEngine = wallpaperEngine
        if (wallpaperEngine is LiveBirdsEngine) {
            ReflectionHelpers.getField<ExecutorService>(wallpaperEngine, "backgroundExecutor").submit {}.get()
        }
        return idle()
    }

    /** Lets [millis] of real time pass for the decoder's threads, idling the main looper. */
    fun waitFor(millis: Long): WallpaperHost<T> {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle(20)
        }
        return this
    }

    /** Runs the main looper for [millis] a frame at a time, so posted work and each frame run. */
    fun idle(millis: Long = 100): WallpaperHost<T> {
        val frame = ShadowChoreographer.getFrameDelay()
        repeat((millis / frame.toMillis()).toInt().coerceAtLeast(1)) {
            shadowOf(Looper.getMainLooper()).idleFor(frame)
        }
        return this
    }

    /** A swipe to another home page, as the launcher reports it through the window. */
    fun swipe(xOffset: Float, xOffsetStep: Float = 0.25f) = idleAfter {
        val window: IWindow = ReflectionHelpers.getField(engine, "mWindow")
        window.dispatchWallpaperOffsets(xOffset, 0.5f, xOffsetStep, 0f, engine.zoom, false)
    }

    /**
     * The device's configuration changes to [qualifiers] (folding, unfolding, dark mode): the service
     * hears of it, and the system lays the wallpaper window out anew for the new screen.
     */
    fun configure(qualifiers: String) = idleAfter {
        RuntimeEnvironment.setQualifiers(qualifiers)
        service.onConfigurationChanged(Configuration(RuntimeEnvironment.getApplication().resources.configuration))
        ReflectionHelpers.callInstanceMethod<Unit>(engine, "updateSurface",
            ReflectionHelpers.ClassParameter.from(Boolean::class.java, true),
            ReflectionHelpers.ClassParameter.from(Boolean::class.java, false),
            ReflectionHelpers.ClassParameter.from(Boolean::class.java, true))
    }

    fun zoom(zoom: Float) = idleAfter { engineBinder.setZoomOut(zoom) }

    fun command(action: String) = idleAfter {
        engineBinder.dispatchWallpaperCommand(action, 0, 0, 0, Bundle())
    }

    fun setVisible(visible: Boolean) = idleAfter { engineBinder.setVisibility(visible) }

    fun requestColors(): WallpaperColors? {
        idleAfter { engineBinder.requestWallpaperColors() }
        return colors
    }

    fun dump(): String {
        val out = StringWriter()
        PrintWriter(out).use { ReflectionHelpers.callInstanceMethod<Unit>(service, "dump",
            ReflectionHelpers.ClassParameter.from(FileDescriptor::class.java, FileDescriptor()),
            ReflectionHelpers.ClassParameter.from(PrintWriter::class.java, it),
            ReflectionHelpers.ClassParameter.from(Array<String>::class.java, arrayOf<String>())) }
        return out.toString()
    }

    fun destroy() {
        IWallpaperService.Stub.asInterface(service.onBind(null)).detach(windowToken)
        idle()
        controller.destroy()
    }

    private fun idleAfter(action: () -> Unit): WallpaperHost<T> {
        action()
        return idle()
    }

    override fun attachEngine(engine: IWallpaperEngine, displayId: Int) {
        engineBinder = engine
    }

    override fun engineShown(engine: IWallpaperEngine) {}

    override fun setWallpaper(name: String?): ParcelFileDescriptor? = null

    override fun onWallpaperColorsChanged(colors: WallpaperColors?, displayId: Int) {
        this.colors = colors
    }

    override fun onLocalWallpaperColorsChanged(area: RectF?, colors: WallpaperColors?, displayId: Int) {}
}
