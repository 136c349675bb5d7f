/*
 * Runs a foldable-aware live wallpaper that draws either frames decoded from a video or a still
 * image onto a canvas. The per-frame update reads the fold animation state from
 * FoldableAnimationController, picks a target video frame, asks the FrameDecoder for it, and then
 * renders the acquired frame, a fallback, or the image. The decoder is created from a
 * VideoInputImpl that is loaded on a background executor (directly in preview), and it is
 * destroyed on errors, falling back to non-video rendering. Power saving, battery, zoom, page
 * offset and dark mode changes adjust animation targets or reload assets and restart the frame
 * callback when needed.
 */
package com.google.pixel.wallpapers23.liveBirds

import android.app.WallpaperColors
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.view.SurfaceHolder
import com.google.android.torus.core.content.ConfigurationChangeListener
import com.google.android.torus.core.extensions.isDarkMode
import com.google.android.torus.core.wallpaper.listener.LiveWallpaperEventListener
import com.google.android.torus.math.MathUtils
import com.google.android.torus.utils.broadcast.PowerSaveController
import com.google.android.torus.utils.display.DisplayOrientationController
import com.google.android.torus.utils.display.DisplayUtils
import com.google.android.wallpapers.video.CanvasWallpaperEngine
import com.google.android.wallpapers.video.frame.Frame
import com.google.android.wallpapers.video.frame.FrameDecoder
import com.google.android.wallpapers.video.videoinput.VideoInputImpl
import com.google.pixel.wallpapers23.liveBirds.config.LiveBirdsBaseConfig
import com.google.pixel.wallpapers23.liveBirds.core.animation.AnimationController
import com.google.pixel.wallpapers23.liveBirds.core.animation.PageSwipeHelper
import com.google.pixel.wallpapers23.liveBirds.core.broadcast.BatteryStatusController
import com.google.pixel.wallpapers23.liveBirds.core.foldable.FoldAnimationState
import com.google.pixel.wallpapers23.liveBirds.core.foldable.FoldableAnimationController
import com.google.pixel.wallpapers23.liveBirds.core.foldable.FoldableEventListener
import com.google.pixel.wallpapers23.liveBirds.core.graphics.ImageRenderController
import com.google.pixel.wallpapers23.liveBirds.core.graphics.VideoRenderController
import com.google.pixel.wallpapers23.liveBirds.core.utils.FoldableUtils
import com.google.pixel.wallpapers23.liveBirds.core.utils.GraphicsUtils
import com.google.pixel.wallpapers23.liveBirds.core.utils.WallpaperVisibilityScreenStatusProvider
import java.io.PrintWriter
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The three function parameters let the caller attach the fold controller to its foldable event
 * source and switch the hinge angle provider on and off; onCreate, onDestroy, onResume and onPause
 * call them in pairs.
 */
class LiveBirdsEngine(
  private val context: Context,
  surfaceHolder: SurfaceHolder,
  private var config: LiveBirdsBaseConfig,
  private val screenStatusProvider: () -> WallpaperVisibilityScreenStatusProvider,
  private var subscribeToFoldableEvents: (FoldableEventListener) -> Unit,
  private var unsubscribeToFoldableEvents: (FoldableEventListener) -> Unit,
  private val setHingeAngleProviderState: (Boolean) -> Unit,
) : CanvasWallpaperEngine(surfaceHolder, true),
  LiveWallpaperEventListener,
  ConfigurationChangeListener {

  private val displayOrientationController = DisplayOrientationController(context)

  private val powerSaveController = PowerSaveController(
    context = context,
    listener = object : PowerSaveController.PowerSaveListener {
      override fun onPowerSaveModeChanged(powerSaveMode: Boolean) {
        // Power saving disables video via canRenderVideo, so the fallback state is recomputed
        // before drawing; a direct render happens only when no decoder frame request was sent.
        foldableAnimationController.updateFallbackState(!canRenderVideo())
        if (!requestVideoFrame()) {
          render()
        }
      }
    },
  )

  private val batteryStatusController = BatteryStatusController(
    context = context,
    listener = object : BatteryStatusController.BatteryStatusListener {
      override fun onBatteryStatusChanged(charging: Boolean) {
        // Until loadVideo has produced an input there is nothing to animate, so battery changes
        // are ignored.
        if (videoInput == null)
          return

        animationController.onBatteryStatusChanged(charging)
        startFrameCallback()
      }
    },
  )

  // Engine state.
  private var firstActiveEngine = false

  // Foldable configuration.
  private lateinit var foldableAnimationController: FoldableAnimationController
  /**
   * The fold state seen by the previous onUpdate, used to detect state changes that need one more
   * render.
   */
  private lateinit var lastFoldAnimationState: FoldAnimationState
  /**
   * Time from SystemClock.elapsedRealtimeNanos when the engine paused while FOLDED_IDLE; stays 0
   * until the first such pause.
   */
  private var lastTimeFolded = 0L

  // Swipe animation state and its related property.
  private var lastPageXOffset = 0.0f

  // UI Config.
  private var darkMode = context.resources.configuration.isDarkMode()
  private val wallpaperColors = config.wallpaperDarkColors
  /**
   * Bitmap for the folded display, chosen by darkMode; it is recycled and replaced whenever dark
   * mode flips.
   */
  private var externalImage = getExternalImage()

  // Video resources.
  private var videoInput: VideoInputImpl? = null
  private lateinit var videoRenderController: VideoRenderController
  private var frameDecoder: FrameDecoder? = null
  /**
   * Fractional frame index last sent to the decoder; it is rounded only when the request is made.
   */
  private var lastFrameRequested = 0.0f
  private var lastFrameRendered: Frame? = null
  /**
   * Keyframe count of the current video, 0 until prepareDecoder runs.
   */
  private var totalFrames = 0

  // Animation state.
  private val pageSwipeHelper = PageSwipeHelper()
  private val animationController = AnimationController(config.animationConfig)
  private var imageRenderController = ImageRenderController(
    assetManager = context.assets,
    animationConfig = config.animationConfig,
    screenSize = getScreenSize(),
    animationController = animationController,
  ).apply { updateImage(externalImage) }
  /**
   * Smoothed unfold progress from 0 to 1 that drives the hinge transition frame; it starts fully
   * unfolded.
   */
  private var unfoldProgress = 1.0f

  // In order to ensure thread safety we need boolean access synchronized.
  private val backgroundExecutor = Executors.newSingleThreadScheduledExecutor()
  /**
   * Set from the decoder's state callbacks on another thread, and read by onUpdate to decide
   * whether to stop the frame callback.
   */
  private val isDecoderRunning = AtomicBoolean(false)


  /**
   * Order matters: loadVideo calls updateFallbackState and updateFrameSize, so both controllers
   * must exist before the video load starts, even for the asynchronous path.
   */
  override fun onCreate(firstActiveEngine: Boolean, size: Size) {
    this.firstActiveEngine = firstActiveEngine
    // Treated as the external display only when more than one display exists and the screen size
    // matches FoldableUtils' external display check.
    val initialIsExternalDisplay =
      DisplayUtils.getNumberOfDisplaysAvailable(context) > 1 && FoldableUtils.isExternalDisplay(getScreenSize())

    foldableAnimationController =
      FoldableAnimationController(
        initialIsExternalDisplay,
        isFallback = !canRenderVideo(),
      )

    videoRenderController =
      VideoRenderController(
        assetManager = context.assets,
        config = config,
        darkMode = darkMode,
        screenSize = getScreenSize(),
        animationController = animationController,
      )

    // Preview loads synchronously so the first frame can use the video; otherwise the load runs on
    // the single background thread.
    if (isPreview()) {
      loadVideo()
    } else {
      loadVideoAsync()
    }

    unfoldProgress = foldableAnimationController.unfoldProgress

    lastFoldAnimationState = foldableAnimationController.foldAnimationState
    subscribeToFoldableEvents(foldableAnimationController)
    foldableAnimationController.registerFoldableStateChangedListener(
      object : FoldableAnimationController.FoldableStateChangedListener {
        override fun onStateChanged(newState: FoldAnimationState) {
          // Only the unfolded animating states restart the frame callback, because their frames
          // must advance every tick.
          when (newState) {
            FoldAnimationState.UNFOLDED_PREPARE_INITIAL_ANIMATION,
            FoldAnimationState.UNFOLDED_INITIAL_ANIMATION,
            FoldAnimationState.UNFOLDED_HINGE_TRANSITION_ANIMATION,
              -> startFrameCallback()
            else -> {}
          }
        }
      },
    )
  }

  override fun onResume() {
    screenStatusProvider().onWallpaperVisible()

    // The decoder may be missing because the load has not finished or a decoder error destroyed
    // it; without an input, prepareDecoder only logs a warning.
    if (frameDecoder == null) {
      prepareDecoder()
    }

    foldableAnimationController.updateFallbackState(!canRenderVideo())

    displayOrientationController.start()
    powerSaveController.start(true)
    batteryStatusController.start(true)
    setHingeAngleProviderState(true)

    // Skip the initial unfold animation if the wallpaper was folded long enough ago
    // or the unfold has already completed.
    if (!isPreview()) {
      // Example: folded and paused, then resumed 2 s later gives 2,000,000,000 ns, which is at
      // least 1.5 s in nanos, so the unfold animation is skipped. Before any folded pause
      // lastTimeFolded is 0, so the elapsed time is the time since boot.
      val elapsedTime = SystemClock.elapsedRealtimeNanos() - lastTimeFolded
      if (elapsedTime >= TimeUnit.MILLISECONDS.toNanos(1500) ||
        (foldableAnimationController.foldAnimationState == FoldAnimationState.UNFOLDED_PREPARE_INITIAL_ANIMATION &&
          foldableAnimationController.unfoldProgress == 1.0f)
      ) {
        foldableAnimationController.skipInitialUnfoldAnimation()
      }
    }
  }

  override fun onPause() {
    displayOrientationController.stop()
    powerSaveController.stop()
    batteryStatusController.stop()
    setHingeAngleProviderState(false)
    // Only a pause while folded records the time, so the skip check in onResume measures time
    // since the device was last seen folded.
    if (foldableAnimationController.foldAnimationState == FoldAnimationState.FOLDED_IDLE) {
      lastTimeFolded = SystemClock.elapsedRealtimeNanos()
    }
  }

  override fun onResize(size: Size) {
    // Only the preview re-derives its initial fold state from the new size; the live wallpaper
    // relies on foldable events.
    if (isPreview()) {
      val initialIsExternalDisplay =
        DisplayUtils.getNumberOfDisplaysAvailable(context) > 1 && FoldableUtils.isExternalDisplay(size)
      if (initialIsExternalDisplay) {
        foldableAnimationController.updateInitialFoldState(true)
      } else {
        foldableAnimationController.updateInitialFoldState(false)
      }
    }

    imageRenderController.resize(size)
    videoRenderController.resize(size)

    // Both render controllers are resized first, so whichever path draws next uses the new size.
    if (!requestVideoFrame()) {
      render()
    }
  }

  override fun onDestroy(isFinishing: Boolean) {
    unsubscribeToFoldableEvents(foldableAnimationController)
    foldableAnimationController.unregisterFoldableStateChangedListener()

    // shutdown stops new tasks but does not wait for a load already running on the background
    // thread.
    backgroundExecutor.shutdown()
    videoInput?.close()
    destroyFrameDecoder()

    externalImage.recycle()
    imageRenderController.destroy()
    videoRenderController.destroy()
    // The last frame is still held under the RENDERER owner, so it is released before the
    // reference is dropped.
    lastFrameRendered?.tryRelease(Frame.Owner.RENDERER)
    lastFrameRendered = null
  }

  override fun dump(out: PrintWriter) {
    // If there is no decoder, the template prints the text null for its part.
    out.println("Fold state: ${lastFoldAnimationState.name}\n${frameDecoder?.dump()}")
  }

  override fun onOffsetChanged(xOffset: Float, xOffsetStep: Float) {
    if (!animationController.isAnimationRunning) {
      startFrameCallback()
    }

    // Under power saving the page offset target is pinned to 0 so the scene does not pan, while
    // lastPageXOffset still records the raw offset.
    val powerSaving = powerSaveController.isPowerSaving
    val adjustedPageOffset: Float = pageSwipeHelper.getAdjustedPageOffset(xOffset, xOffsetStep)

    animationController.pageOffsetTarget = if (powerSaving) 0f else adjustedPageOffset
    lastPageXOffset = xOffset
  }

  override fun onZoomChanged(zoom: Float) {
    // The gap is checked before the new target is set, so a change while idle restarts the loop.
    if (!animationController.isAnimationRunning) {
      startFrameCallback()
    }
    animationController.zoomLevelTarget = if (powerSaveController.isPowerSaving) 0f else zoom
  }

  /**
   * The same precomputed dark-theme colors are returned whatever darkMode is.
   */
  override fun computeWallpaperColors(): WallpaperColors = wallpaperColors

  override fun onWake(extras: Bundle) {
    // Waking eases zoom toward 0 and sleeping toward 1; updateEasedValues in onUpdate moves the
    // current value.
    animationController.zoomLevelTarget = 0f
  }

  override fun onSleep(extras: Bundle) {
    animationController.zoomLevelTarget = 1f
  }

  override fun onWallpaperReapplied() { }

  override fun onConfigurationChanged(newConfig: Configuration) {
    val newDarkMode = newConfig.isDarkMode()

    // Only a real dark mode flip does the work below, so other configuration changes cost nothing.
    if (darkMode != newDarkMode) {
      darkMode = newDarkMode
      externalImage.recycle()
      externalImage = getExternalImage()
      imageRenderController.updateImage(externalImage)
      videoRenderController.onDarkModeChange(darkMode)

      // The video for the new theme is reloaded on the calling thread, and only when a decoder
      // exists and power saving is off.
      if (canRenderVideo()) {
        loadVideo()
      }

      if (!requestVideoFrame()) {
        render()
      }
    }
  }

  override fun onUpdate(deltaTimeNanos: Long) {
    // Example: a 16,666,667 ns tick gives about 0.0167 s.
    val deltaTimeSeconds = deltaTimeNanos / ONE_SECOND_IN_NANOS.toFloat()

    animationController.updateEasedValues(deltaTimeSeconds)

    val foldAnimationState = foldableAnimationController.foldAnimationState
    val animationConfig = config.animationConfig

    // The first of three passes picks and requests the video frame for the current fold state.
    when (foldAnimationState) {
      FoldAnimationState.UNFOLDED_PREPARE_INITIAL_ANIMATION -> {
        // Preview starts at frame 0 for the first active engine and at the last frame otherwise.
        // The live wallpaper starts at a fraction of the last frame: with 100 frames and a
        // fraction of 0.3, 99 * 0.3 = 29.7, requested as frame 30.
        val newFrame = if (isPreview()) {
          if (firstActiveEngine) 0f else getLastVideoFrameIndex()
        } else {
          getLastVideoFrameIndex() * animationConfig.unfoldAnimationStartNormalized
        }
        // The live wallpaper restarts the unfold from 0; preview is shown fully unfolded.
        unfoldProgress = if (isPreview()) 1f else 0f

        updateLastFrameRequested(newFrame) {
          frameDecoder?.requestFrame(it.roundToInt())
        }
        foldableAnimationController.initialUnfoldAnimationStarted()
      }

      FoldAnimationState.UNFOLDED_INITIAL_ANIMATION -> {
        val animationProgress = foldableAnimationController.unfoldProgress
        val lastVideoFrame: Float = getLastVideoFrameIndex()

        if (!isPreview()) {
          unfoldProgress = animationProgress
        }

        val newFrame = nextFrameWithDynamicFps(
          frameIndex = lastVideoFrame,
          deltaTimeSeconds = deltaTimeSeconds,
          minFps = animationConfig.minFps,
          maxFps = animationConfig.maxFps,
          minFpsFrameDistance = animationConfig.minFpsFrameDistance,
          maxFpsFrameDistance = animationConfig.maxFpsFrameDistance,
        )

        updateLastFrameRequested(newFrame) {
          frameDecoder?.requestFrame(it.roundToInt())
        }

        // The initial animation ends once the requested frame is within 0.15 of the last frame
        // index.
        if (abs(lastVideoFrame - lastFrameRequested) < 0.15) {
          foldableAnimationController.initialUnfoldAnimationFinished()
        }
      }

      FoldAnimationState.UNFOLDED_IDLE,
      FoldAnimationState.UNFOLDED_HINGE_TRANSITION_ANIMATION,
      -> {
        if (!isPreview() && foldAnimationState != FoldAnimationState.UNFOLDED_IDLE) {
          // DEFAULT_DELTA_TIME_NANOS is one 120th of a second. At 120 Hz, deltaFactor is 1 and
          // progress moves half the gap per tick; at 60 Hz, deltaFactor is 2, min caps the factor
          // at 1, and progress jumps straight to the controller's value.
          val deltaFactor = deltaTimeNanos / DEFAULT_DELTA_TIME_NANOS
          unfoldProgress += (foldableAnimationController.unfoldProgress - unfoldProgress) * min(deltaFactor * 0.5f, 1f)
        } else {
          unfoldProgress = 1f
        }

        val newFrame = getHingeTransitionFrame(unfoldProgress)
        updateLastFrameRequested(newFrame) {
          frameDecoder?.requestFrame(it.roundToInt())
        }
      }

      else -> {}
    }

    // The second pass draws. The folded and fallback states show static content, so they redraw
    // only when the state was just entered or an animation is still easing.
    when (foldAnimationState) {
      FoldAnimationState.FOLDED_IDLE,
      FoldAnimationState.UNFOLDED_FALLBACK,
      -> {
        if (foldAnimationState != lastFoldAnimationState || animationController.isAnimationRunning) {
          render()
        }
      }

      else -> render()
    }

    // The third pass stops the frame callback once nothing moves. For UNFOLDED_IDLE, stopping also
    // depends on the flag from the decoder callbacks.
    when (foldAnimationState) {
      FoldAnimationState.UNFOLDED_IDLE -> {
        if (!animationController.isAnimationRunning && isDecoderRunning.get()) {
          stopFrameCallback()
        }
      }

      FoldAnimationState.FOLDED_IDLE,
      FoldAnimationState.UNFOLDED_FALLBACK,
      -> {
        if (!animationController.isAnimationRunning) {
          stopFrameCallback()
        }
      }

      else -> {}
    }

    lastFoldAnimationState = foldAnimationState
  }

  /**
   * Calculates the frame number to be rendered during the transition from the
   * folded to the inside display or vice versa based on the current progress of
   * the foldable animation.
   *
   * @return The frame number to be rendered.
   */
  private fun getHingeTransitionFrame(unfoldProgress: Float): Float {
    // The result is the last frame index scaled by progress. Example: with 120 frames and progress
    // 0.5, 119 * 0.5 = 59.5, rounded to frame 60 when requested.
    val lastTransitionVideoFrame: Float =
      getLastVideoFrameIndex() * unfoldProgress
    return lastFrameRequested +
      (lastTransitionVideoFrame - lastFrameRequested)
  }

  private fun nextFrameWithDynamicFps(
    frameIndex: Float,
    deltaTimeSeconds: Float,
    minFps: Float,
    maxFps: Float,
    minFpsFrameDistance: Float,
    maxFpsFrameDistance: Float,
  ): Float {
    // The distance left to the target is mapped from the frame-distance range onto the fps range,
    // so the playback rate depends on how far the target is.
    val dynamicFps: Float =
      MathUtils.map(
        abs(frameIndex - lastFrameRequested),
        minFpsFrameDistance,
        maxFpsFrameDistance,
        minFps,
        maxFps,
      )

    // The step is clamped to the target, so it never overshoots. Example: last 10, target 100, 60
    // fps, 0.016 s gives 10.96; at 99.5 with the same step it returns 100.
    return if (frameIndex < lastFrameRequested) {
      max(lastFrameRequested - dynamicFps * deltaTimeSeconds, frameIndex)
    } else {
      min(lastFrameRequested + dynamicFps * deltaTimeSeconds, frameIndex)
    }
  }

  private fun getLastVideoFrameIndex(): Float {
    // With no decoder yet, totalFrames is 0 and the index clamps to 0 rather than -1.
    return max(0f, totalFrames - 1f)
  }

  private fun updateLastFrameRequested(
    newFrame: Float,
    requestFrame: (Float) -> Unit,
  ) {
    // Requests are skipped when the frame is unchanged, unless an animation is running, in which
    // case the same frame is requested again.
    if (lastFrameRequested != newFrame || animationController.isAnimationRunning) {
      requestFrame(newFrame)
      lastFrameRequested = newFrame
    }
  }

  private fun onFrameDecoderError() {
    Log.e(TAG, "Decoder crashed. Rendering fallback mode.")

    // The decoder is dropped first, so canRenderVideo turns false and later requests return early;
    // the render then draws without a decoder frame.
    destroyFrameDecoder()
    foldableAnimationController.updateFallbackState(true)
    render()
  }

  /**
   * The default argument runs at each call, so every render without an argument acquires a fresh
   * frame from the decoder, if one exists.
   */
  private fun render(newFrame: Frame? = frameDecoder?.acquireFrame()) {
    renderToCanvas { canvas ->
      when (foldableAnimationController.foldAnimationState) {
        FoldAnimationState.UNFOLDED_PREPARE_INITIAL_ANIMATION,
        FoldAnimationState.UNFOLDED_INITIAL_ANIMATION,
        FoldAnimationState.UNFOLDED_IDLE,
        FoldAnimationState.UNFOLDED_HINGE_TRANSITION_ANIMATION,
          -> {
          // A missing frame or bitmap in the video states draws the video controller's fallback
          // instead of leaving the canvas blank.
          newFrame?.bitmap?.let {
            videoRenderController.render(canvas, it)
          } ?: videoRenderController.renderFallback(canvas)
        }

        FoldAnimationState.UNFOLDED_FALLBACK -> videoRenderController.renderFallback(
          canvas,
        )

        FoldAnimationState.FOLDED_IDLE -> imageRenderController.render(canvas)
      }
    }

    // Just release the acquired frame if it has changed (ignore signaling frame release at wrong times).
    if (lastFrameRendered != newFrame) {
      lastFrameRendered?.tryRelease(Frame.Owner.RENDERER)
      lastFrameRendered = newFrame
    }
  }

  private fun canRenderVideo(): Boolean {
    return frameDecoder != null && !powerSaveController.isPowerSaving
  }

  /**
   * Returns true only when a decode request was sent for the last requested frame; callers render
   * directly when it returns false. The folded and fallback states never request.
   */
  private fun requestVideoFrame(): Boolean {
    val decoder = frameDecoder ?: return false
    return if (foldableAnimationController.foldAnimationState != FoldAnimationState.UNFOLDED_FALLBACK &&
      foldableAnimationController.foldAnimationState != FoldAnimationState.FOLDED_IDLE
    ) {
      decoder.requestFrame(lastFrameRequested.roundToInt())
      true
    } else {
      false
    }
  }

  /**
   * Synchronized on the engine, so the background load and a call on the engine's thread cannot
   * interleave decoder replacement.
   */
  @Synchronized
  private fun prepareDecoder() {
    videoInput?.also {
      // Any existing decoder is destroyed first, so only one decoder is ever bound to the engine.
      // The background load and onResume may both get here, so they take turns.
      destroyFrameDecoder()
      val decoder = FrameDecoder(it)
      // Frame indices used by the update logic range from 0 to this count minus one.
      totalFrames = decoder.totalVideoKeyframes
      decoder.bindOnDecodingStateChanged(object : FrameDecoder.DecoderStateChangedListener {
        override fun onDecoderRunning() {
          isDecoderRunning.set(false)
        }

        override fun onDecoderReleased() {
          isDecoderRunning.set(true)
        }

        override fun onError() {
          onFrameDecoderError()
        }
      })

      // The decoder is published only after its listeners are bound, so its callbacks are attached
      // before anything uses it.
      frameDecoder = decoder
    } ?: Log.w(TAG, "Can't prepare decoder since the video input hasn't been loaded.")
  }

  private fun loadVideo() {
    // The previous input is closed before the one for the current theme is opened from the raw
    // resource.
    videoInput?.close()
    videoInput = if (darkMode) {
      VideoInputImpl.create(context.resources.openRawResourceFd(config.darkVideoId))
    } else {
      VideoInputImpl.create(context.resources.openRawResourceFd(config.videoId))
    }
    prepareDecoder()
    // Both non-null assertions read the input assigned just above.
    videoRenderController.updateFrameSize(
      videoFrameWidth = videoInput!!.resolution.width.toFloat(),
      videoFrameHeight = videoInput!!.resolution.height.toFloat(),
    )

    // Outside preview, a fresh load always skips the initial unfold animation.
    foldableAnimationController.updateFallbackState(!canRenderVideo())
    if (!isPreview()) {
      foldableAnimationController.skipInitialUnfoldAnimation()
    }
  }

  private fun loadVideoAsync() {
    // All loads share one background thread, so queued loads run one after another.
    backgroundExecutor.submit(Runnable { loadVideo() })
  }

  private fun getExternalImage(): Bitmap {
    // HARDWARE bitmaps stay in graphics memory, and the caller must recycle them when replacing or
    // destroying.
    return GraphicsUtils.loadTexture(
      assetManager = context.assets,
      assetFileName =
      if (darkMode) {
        config.renderConfig.frontDarkImagePath
      } else {
        config.renderConfig.frontImagePath
      },
      bitmapConfig = Bitmap.Config.HARDWARE,
    )
  }

  /**
   * Destroys the FrameDecoder instance and sets the decoder to null.
   */
  private fun destroyFrameDecoder() {
    frameDecoder?.destroy()
    frameDecoder = null
  }

  companion object {
    private val TAG = LiveBirdsEngine::class.java.simpleName
    private val ONE_SECOND_IN_NANOS =
      TimeUnit.NANOSECONDS.convert(1, TimeUnit.SECONDS)
    /**
     * One 120th of a second in nanoseconds, used in onUpdate to scale smoothing to the real tick
     * length.
     */
    private val DEFAULT_DELTA_TIME_NANOS = (ONE_SECOND_IN_NANOS / 120f)
  }
}
