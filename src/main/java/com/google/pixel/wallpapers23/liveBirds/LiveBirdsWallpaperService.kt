/*
 * Builds a shared unfold component in onCreate from a screen-size fold provider, a screen-status
 * provider, sensors, the main thread and one background thread. It then relays transition progress
 * and fold-state callbacks to each registered FoldableEventListener. Progress reaches
 * onTransitionProgress from two sources: the unfold provider and the screen-status provider's own
 * callback. onCreate must run before onConfigurationChanged, onDestroy or
 * setHingeAngleProviderState, because they use lateinit fields it sets.
 */
package com.google.pixel.wallpapers23.liveBirds

import android.content.res.Configuration
import android.hardware.SensorManager
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import com.android.systemui.unfold.UnfoldTransitionFactory
import com.android.systemui.unfold.UnfoldTransitionProgressProvider
import com.android.systemui.unfold.compat.ScreenSizeFoldProvider
import com.android.systemui.unfold.config.ResourceUnfoldTransitionConfig
import com.android.systemui.unfold.updates.FoldProvider
import com.android.systemui.unfold.updates.hinge.HingeAngleProvider
import com.android.systemui.unfold.util.EmptyCurrentActivityTypeProvider
import com.google.android.torus.core.wallpaper.LiveWallpaper
import com.google.android.wallpapers.video.CanvasWallpaperEngine
import com.google.pixel.wallpapers23.liveBirds.core.foldable.FoldableEventListener
import com.google.pixel.wallpapers23.liveBirds.core.utils.WallpaperVisibilityScreenStatusProvider
import java.io.FileDescriptor
import java.io.PrintWriter
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Base wallpaper service that forwards fold and unfold transition events to registered listeners. */
abstract class LiveBirdsWallpaperService : LiveWallpaper(),
  UnfoldTransitionProgressProvider.TransitionProgressListener,
  FoldProvider.FoldCallback {

  /**
   * Used only by dump; stays null until a subclass calls setEngine.
   */
  private var engine: CanvasWallpaperEngine? = null
  /**
   * The dispatch loops iterate this list directly, so listeners should not be added or removed
   * from inside a callback.
   */
  private val activeListeners: MutableList<FoldableEventListener> = ArrayList()

  /**
   * Null when the shared component yields no unfold provider, in which case only the screen-status
   * provider drives progress.
   */
  private var unfoldTransitionProgressProvider: UnfoldTransitionProgressProvider? = null
  private lateinit var foldProvider: ScreenSizeFoldProvider
  protected lateinit var screenStatusProvider: WallpaperVisibilityScreenStatusProvider
  private lateinit var hingeAngleProvider: HingeAngleProvider
  private lateinit var backgroundExecutor: ExecutorService

  protected fun setEngine(engine: CanvasWallpaperEngine?) {
    this.engine = engine
  }

  protected fun addFoldableEventListener(listener: FoldableEventListener) {
    // The contains check keeps a listener from being registered twice and so receiving each event
    // twice.
    if (!activeListeners.contains(listener)) activeListeners.add(listener)
  }

  protected fun removeFoldableEventListener(listener: FoldableEventListener) {
    activeListeners.remove(listener)
  }

  override fun onCreate() {
    super.onCreate()
    foldProvider = ScreenSizeFoldProvider(this)

    val displayManager = getSystemService(DisplayManager::class.java)
    // Display 0 is the default display, so the unfold component works from the primary screen's
    // context.
    val primaryDisplayContext = createDisplayContext(displayManager.getDisplay(0))

    val mainExecutor: Executor = applicationContext.mainExecutor
    // Progress reported here bypasses the unfold provider and goes straight to the same listener
    // dispatch.
    screenStatusProvider = WallpaperVisibilityScreenStatusProvider(this, foldProvider) { progress ->
        onTransitionProgress(progress)
    }
    // This service owns this single-thread executor and shuts it down in onDestroy.
    backgroundExecutor = Executors.newSingleThreadExecutor()
    val component =
      UnfoldTransitionFactory.createUnfoldSharedComponent(
        primaryDisplayContext,
        ResourceUnfoldTransitionConfig(),
        screenStatusProvider,
        foldProvider,
        EmptyCurrentActivityTypeProvider(),
        getSystemService(SensorManager::class.java),
        Handler(Looper.getMainLooper()),
        mainExecutor,
        backgroundExecutor,
        "live_wallpaper",
        displayManager,
      )
    // An empty Optional becomes null, so later calls on the provider use safe calls.
    unfoldTransitionProgressProvider =
      component.getUnfoldTransitionProvider().orElse(null)
    unfoldTransitionProgressProvider?.addCallback(this)
    hingeAngleProvider = component.hingeAngleProvider
    // Fold-state changes are delivered through the main executor to onFoldUpdated.
    foldProvider.registerCallback(this, mainExecutor)
  }

  override fun onDestroy() {
    super.onDestroy()
    // Providers are released before the executor stops and the listeners are dropped, so no
    // further events reach the listeners.
    unfoldTransitionProgressProvider?.destroy()
    foldProvider.unregisterCallback(this)
    screenStatusProvider.destroy()
    backgroundExecutor.shutdown()
    activeListeners.clear()
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // The screen-size fold provider works out fold state from configuration changes, so it must
    // see every one.
    foldProvider.onConfigurationChange(newConfig)
  }

  override fun onTransitionStarted() {
    for (listener in activeListeners) listener.onTransitionStarted()
  }

  override fun onTransitionProgress(progress: Float) {
    for (listener in activeListeners) listener.onTransitionProgress(progress)
  }

  override fun onTransitionFinishing() {
    for (listener in activeListeners) listener.onTransitionFinishing()
  }

  override fun onTransitionFinished() {
    for (listener in activeListeners) listener.onTransitionFinished()
  }

  override fun onFoldUpdated(isFolded: Boolean) {
    for (listener in activeListeners) listener.onFoldUpdated(isFolded)
  }

  override fun dump(fd: FileDescriptor, out: PrintWriter, args: Array<String>) {
    super.dump(fd, out, args)
    // With no engine set, only the base service's dump is written.
    engine?.dump(out)
  }

  /**
   * Starts or stops hinge-angle tracking; it requires onCreate to have set hingeAngleProvider.
   */
  fun setHingeAngleProviderState(isOn: Boolean) {
    if (isOn) {
      hingeAngleProvider.start()
    } else {
      hingeAngleProvider.stop()
    }
  }

  companion object {
    private val TAG: String = LiveBirdsWallpaperService::class.java.simpleName
  }
}
