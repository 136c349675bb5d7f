package com.google.pixel.wallpapers23.liveBirds

import android.app.WallpaperColors
import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.util.Size
import android.view.SurfaceHolder
import com.google.android.torus.core.content.ConfigurationChangeListener
import com.google.android.torus.core.extensions.isDarkMode
import com.google.android.torus.core.wallpaper.listener.LiveWallpaperEventListener
import com.google.android.torus.math.MathUtils
import com.google.android.torus.utils.broadcast.PowerSaveController
import com.google.android.torus.utils.display.DisplayUtils
import com.google.android.wallpapers.video.CanvasWallpaperEngine
import com.google.pixel.wallpapers23.liveBirds.config.LiveBirdsBaseConfig
import com.google.pixel.wallpapers23.liveBirds.core.animation.PageSwipeHelper
import com.google.pixel.wallpapers23.liveBirds.core.foldable.FoldAnimationState
import com.google.pixel.wallpapers23.liveBirds.core.foldable.FoldableAnimationController
import com.google.pixel.wallpapers23.liveBirds.core.foldable.FoldableEventListener
import com.google.pixel.wallpapers23.liveBirds.core.utils.FoldableUtils
import com.google.pixel.wallpapers23.liveBirds.core.utils.GraphicsUtils
import kotlin.math.abs
import kotlin.math.roundToInt

/** Wallpaper engine to show a static image of birds.  */
class StaticBirdsEngine(
    private val context: Context,
    surfaceHolder: SurfaceHolder,
    private var config: LiveBirdsBaseConfig,
    private var subscribeToFoldableEvents: (FoldableEventListener) -> Unit,
    private var unsubscribeToFoldableEvents: (FoldableEventListener) -> Unit,
    private val setHingeAngleProviderState: (Boolean) -> Unit
) : CanvasWallpaperEngine(surfaceHolder, true), LiveWallpaperEventListener, ConfigurationChangeListener {
    companion object {
        private val TAG = StaticBirdsEngine::class.java.simpleName
    }
    private var darkMode: Boolean = context.resources.configuration.isDarkMode()

    private val wallpaperColors = config.wallpaperDarkColors

    private var externalImage = getExternalImage()
    private var internalImage = getInternalImage()
    private lateinit var currentImage: Bitmap

    // What fraction of the image will be shown on screen. From 0 (no zoom) to 1 (max).
    private var zoomLevel = 0f

    // Where to animate zoomLevel to.
    private var zoomLevelTarget = 0f

    // What portion of the image will be cropped from left. From 0 to 1.
    private var pageOffset = 0f

    // Where to animate 'pageOffset' to.
    private var pageOffsetTarget = 0f

    // Foldable event support
    private lateinit var foldableAnimationController: FoldableAnimationController
    private lateinit var lastFoldAnimationState: FoldAnimationState

    // Power save mode support
    private val powerSaveController = PowerSaveController(context, object : PowerSaveController.PowerSaveListener {
        override fun onPowerSaveModeChanged(isPowerSaveMode: Boolean) {
            // Redraw to pick up on changed power save mode.
            render()
        }
    })

    // Geometry
    private lateinit var screenRect: Rect

    private val pageSwipeHelper = PageSwipeHelper()

    // Image paints
    private val imagePaint = Paint()

    override fun onCreate(firstCreation: Boolean, size: Size) {
        // Initialize foldable events controller
        val isExternalDisplay = FoldableUtils.isExternalDisplay(screenSize)
        // In MultiDisplay on external display first time there is no unfolding
        val enableInitialAnimation =
            DisplayUtils.getNumberOfDisplaysAvailable(context) <= 1 || !isExternalDisplay
        // On the external display with more than one display available, the controller starts
        // without an unfolding step.
        val skipUnfoldingOnStart = !enableInitialAnimation
        foldableAnimationController =
            FoldableAnimationController(skipUnfoldingOnStart, true)
        // This seeds the comparison in onUpdate so the first frame does not count as a fold-state
        // change.
        lastFoldAnimationState = foldableAnimationController.foldAnimationState

        subscribeToFoldableEvents(foldableAnimationController)
        // Load current image according to screen state.
        currentImage = getCurrentImage(lastFoldAnimationState)

        // Update screen geometry.
        screenRect = Rect(0, 0, size.width, size.height)
    }

    override fun onResume() {
        powerSaveController.start(true)
        // The hinge angle is provided only between onResume and onPause.
        setHingeAngleProviderState(true)
    }

    override fun onPause() {
        powerSaveController.stop()
        setHingeAngleProviderState(false)
    }

    override fun onResize(size: Size) {
        // Update screen geometry.
        screenRect = Rect(0, 0, size.width, size.height)

        // Redraw with the new geometry.
        render()
    }

    override fun onDestroy(isFinishing: Boolean) {
        unsubscribeToFoldableEvents(foldableAnimationController)

        // Release image resources.
        externalImage.recycle()
        internalImage.recycle()
    }

    override fun onWake(extras: Bundle) {
    }

    override fun onSleep(extras: Bundle) {
    }

    override fun onWallpaperReapplied() {
    }

    override fun onOffsetChanged(xOffset: Float, xOffsetStep: Float) {
        // This checks the gap before the new target is set. If the target ends up unchanged, the
        // next onUpdate stops the callback again.
        if (!isAnimationRunning()) {
            startFrameCallback()
        }
        val powerSaving = powerSaveController.isPowerSaving
        val adjustedPageOffset = pageSwipeHelper.getAdjustedPageOffset(xOffset, xOffsetStep)
        // In power save mode the view eases back to the left edge instead of following the swipe.
        pageOffsetTarget = if (powerSaving) {
            0f
        } else {
            adjustedPageOffset
        }
    }

    override fun onZoomChanged(zoom: Float) {
        // The gap is checked before the new target is set, so a change while idle restarts the loop.
        if (!isAnimationRunning()) {
            startFrameCallback()
        }
        // In power save mode zoom eases back to 0.
        zoomLevelTarget = if (powerSaveController.isPowerSaving) {
            0f
        } else {
            zoom
        }
    }

    override fun computeWallpaperColors(): WallpaperColors? {
        return wallpaperColors
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        val newDarkMode = newConfig.isDarkMode()
        if (darkMode != newDarkMode) {
            darkMode = newDarkMode
            // Both bitmaps are recycled before reload. currentImage is reassigned because it still
            // points at one of the recycled bitmaps.
            externalImage.recycle()
            internalImage.recycle()
            externalImage = getExternalImage()
            internalImage = getInternalImage()
            currentImage = getCurrentImage(lastFoldAnimationState)
            // Drawn immediately because the frame callback may be stopped when nothing is
            // animating.
            render()
        }
    }

    override fun onUpdate(frameTime: Long) {
        val foldAnimationState = foldableAnimationController.foldAnimationState
        // Check if the device is at UNFOLDED_PREPARE_INITIAL_ANIMATION step. If so, start
        // and finish the initial animation right away.
        if (foldAnimationState == FoldAnimationState.UNFOLDED_PREPARE_INITIAL_ANIMATION) {
            foldableAnimationController.initialUnfoldAnimationStarted()
            // Both calls run back to back, so no unfold animation is drawn. The local
            // foldAnimationState still holds the prepare state for the rest of this frame.
            foldableAnimationController.initialUnfoldAnimationFinished()
        }

        // Swap the image when entering or leaving the folded state.
        if (foldAnimationState != lastFoldAnimationState && (lastFoldAnimationState == FoldAnimationState.FOLDED_IDLE || foldAnimationState == FoldAnimationState.FOLDED_IDLE)) {
            currentImage = getCurrentImage(foldAnimationState)
        }
        // A fold-state change alone forces a render, so a swapped image is drawn even when zoom
        // and offset are already settled.
        if (foldAnimationState != lastFoldAnimationState || isAnimationRunning()) {
            // Update animation states.
            zoomLevel += (zoomLevelTarget - zoomLevel) * 0.3f
            pageOffset += (pageOffsetTarget - pageOffset) * 0.3f

            render()
        }
        if (!isAnimationRunning()) {
            // Values stop within 0.001 of their targets and are not snapped to them.
            stopFrameCallback()
        }
        // Updated last, so every comparison above sees the previous frame's state.
        lastFoldAnimationState = foldAnimationState
    }

    private fun isAnimationRunning(): Boolean {
        return (abs(zoomLevelTarget - zoomLevel) >= 0.001f
                || abs(pageOffsetTarget - pageOffset) >= 0.001f)
    }

    private fun render() {
        renderToCanvas { canvas: Canvas ->
            canvas.drawBitmap(
                currentImage,
                calculateImageCrop(),
                screenRect,
                imagePaint
            )
        }
    }

    private fun getExternalImage(): Bitmap {
        return GraphicsUtils.loadTexture(
            context.assets,
            if (darkMode) config.renderConfig.frontDarkImagePath
            else config.renderConfig.frontImagePath
        )
    }

    private fun getInternalImage(): Bitmap {
        return GraphicsUtils.loadTexture(
            context.assets,
            if (darkMode) config.renderConfig.staticInternalDarkImagePath
            else config.renderConfig.staticInternalImagePath
        )
    }

    private fun getCurrentImage(state: FoldAnimationState): Bitmap {
        return if (state == FoldAnimationState.FOLDED_IDLE) {
            externalImage
        } else {
            internalImage
        }
    }

    /** Translates normalized view parameters into pixel coordinates.  */
    private fun calculateImageCrop(): Rect {
        //Calculate current aspect ratio of the screen
        val targetAspectRatio = 1f * screenSize.width / screenSize.height

        //Maximum and minimum zoom from the animation config.
        val maxZoom = config.animationConfig.frontMaxZoom
        val minZoom = config.animationConfig.frontMinZoom

        //Calculate the amount of zoom by interpolating between the initial screen size and the
        //maximum allowed. The zoom level should depend on the zoomLevel variable from 0 to 1.
        val zoom = MathUtils.lerp(maxZoom, minZoom, zoomLevel)

        //Largest region with the screen's aspect ratio that fits inside the bitmap.
        val screenWidth: Int =
            Integer.min(
                (currentImage.height * targetAspectRatio).roundToInt(),
                currentImage.width
            )
        val screenHeight: Int =
            Integer.min(
                currentImage.height,
                (currentImage.width / targetAspectRatio).roundToInt()
            )

        val screen = Size(screenWidth, screenHeight)
        // Inset applied on each side of the region to apply the zoom.
        val insetFraction = (zoom - 1) / 2f
        // Zoom 1 gives no inset. Example: zoom 1.2 on a 1080x2400 region gives 0.1, so insetX = 108
        // and insetY = 240.
        val insetX = (screen.width * insetFraction).roundToInt()
        val insetY = (screen.height * insetFraction).roundToInt()

        // Set the horizontal position of the screen based on the pageOffset. pageOffset = 0.5f means
        // that the screen will be exactly in the middle between the left (0f) and right (1f) edges.
        val maxLeft: Int = Integer.max(currentImage.width - screen.width, 0)
        // pageOffset 0..1 maps linearly to 0..maxLeft. maxLeft is 0 when the region spans the
        // whole bitmap width, so the crop cannot pan.
        val left = (maxLeft * pageOffset).roundToInt()

        // Yes the vertical is always in the middle.
        val top: Int =
            Integer.max(((currentImage.height - screen.height) / 2f).roundToInt(), 0)

        val bottom = top + screen.height - insetY
        val right = left - insetX + screen.width
        // Each side is inset, so the width becomes screen.width - 2*insetX. Example: image
        // 2000x2400, screen aspect 0.45, zoom 1.2, pageOffset 0.5 gives left 460 and
        // Rect(568, 240, 1432, 2160), which is 864x1920.
        return Rect(left + insetX, top + insetY, right, bottom)
    }
}
