package com.google.pixel.wallpapers23.liveBirds.core.graphics

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.util.Size

import com.google.android.torus.math.MathUtils
import com.google.pixel.wallpapers23.liveBirds.config.LiveBirdsBaseConfig
import com.google.pixel.wallpapers23.liveBirds.core.animation.AnimationController
import com.google.pixel.wallpapers23.liveBirds.core.utils.GraphicsUtils
import kotlin.math.min

/**
 * Generic controller that handles rendering of simulation video frames.
 *
 * @param assetManager Android [AssetManager] to load shader and fallback texture.
 * @param config Simulation configuration containing defined renderConfig and animationConfig values.
 * @param darkMode Selects the dark or the light fallback texture.
 * @param screenSize Updatable [Size] describing the screen size for the simulation frame.
 * @param animationController Central [AnimationController] for page offset, zoom and luminance.
 */
class VideoRenderController(
    private val assetManager: AssetManager,
    private val config: LiveBirdsBaseConfig,
    darkMode: Boolean,
    private var screenSize: Size,
    private val animationController: AnimationController
) {
    //  Texture drawn by renderFallback.
    private var fallbackTexture = updateTexture(darkMode)
    //  Core shader and paint used for frame rendering.
    private val videoShader = GraphicsUtils.loadShader(assetManager, "shaders/video.glsl")
    private val videoPaint = Paint().apply {
        shader = videoShader
    }

    //  Frame size used for UV transformation calculation.
    private var videoFrameWidth = fallbackTexture.width.toFloat()
    /**
     * Both frame dimensions are read from fallbackTexture, so that field must stay declared before
     * these. Until updateFrameSize is called, they match the fallback texture.
     */
    private var videoFrameHeight = fallbackTexture.height.toFloat()

    init {
        // The imageSize uniform is set only here and in updateFrameSize; render never sets it.
        videoShader.setFloatUniform("imageSize", videoFrameWidth, videoFrameHeight)
        videoShader.setFloatUniform(
            "lumMultiplier", config.animationConfig.minLuminanceMultiplier
        )
    }

    /**
     * This only stores the size. Render reads screenSize on every frame, so no uniform update is
     * needed here.
     */
    fun resize(size: Size) {
        this.screenSize = size
    }

    /**
     * Sets the current video frame size.
     *
     * @param videoFrameWidth Width in pixels.
     * @param videoFrameHeight Height in pixels.
     */
    fun updateFrameSize(videoFrameWidth: Float, videoFrameHeight: Float) {
        this.videoFrameWidth = videoFrameWidth
        this.videoFrameHeight = videoFrameHeight

        videoShader.setFloatUniform("imageSize", videoFrameWidth, videoFrameHeight)
    }

    /**
     * Draws the included fallback texture.
     *
     * @param canvas Current rendering surface.
     */
    fun renderFallback(canvas: Canvas) {
        // This uses whatever frame size updateFrameSize last set, not the fallback texture's own
        // dimensions.
        render(canvas, fallbackTexture)
    }

    /**
     * Draws the current video frame.
     *
     * @param canvas Current rendering surface.
     * @param currentFrameTexture Video frame.
     */
    fun render(canvas: Canvas, currentFrameTexture: Bitmap) {
        val screenWidth = screenSize.width.toFloat()
        val screenHeight = screenSize.height.toFloat()

        //  simulation background transformation.
        val backgroundScale = MathUtils.lerp(
            config.animationConfig.maxZoom,
            1f, animationController.zoomLevel
        )

        //  the size multiplier is used to scale down the video frame onto the display.
        val sizeMultiplier = min(
            videoFrameWidth / screenWidth,
            videoFrameHeight / screenHeight
        )

        // Dividing by backgroundScale samples fewer frame pixels per screen pixel, which zooms in.
        // For example, a 1080x2400 frame on a 1080x2340 screen gives ratios 1 and about 1.026, so
        // the multiplier is 1. With maxZoom 1.2, the value is about 0.83 at zoomLevel 0 and 1 at
        // zoomLevel 1.
        videoShader.setFloatUniform("uvTransform", sizeMultiplier / backgroundScale)
        videoShader.setFloatUniform("resolution", screenWidth, screenHeight)

        videoShader.setFloatUniform("offset", animationController.pageOffset)
        videoShader.setFloatUniform("lumMultiplier", animationController.luminanceMultiplier)

        // A new BitmapShader is built on each call, so each frame may pass a different bitmap.
        videoShader.setInputBuffer(
            "texture", BitmapShader(
                currentFrameTexture, Shader.TileMode.DECAL,
                Shader.TileMode.DECAL
            )
        )

        canvas.drawPaint(videoPaint)
    }

    /**
     * Recreates the fallback texture when the dark mode state changed.
     *
     * @param darkMode Current dark mode state.
     */
    fun onDarkModeChange(darkMode: Boolean) {
        fallbackTexture.recycle()

        this.fallbackTexture = updateTexture(darkMode)
    }

    fun destroy() {
        videoPaint.shader = null
        // The fallback bitmap is recycled here, so renderFallback must not be called after
        // destroy.
        fallbackTexture.recycle()
    }

    private fun updateTexture(darkMode: Boolean): Bitmap {
        // HARDWARE bitmaps live in GPU memory and are immutable, which suits sampling through a
        // BitmapShader. Their pixels cannot be read on the CPU.
        return GraphicsUtils.loadTexture(
            assetManager,
            if (darkMode) {
                config.renderConfig.videoFallbackDarkImagePath
            } else {
                config.renderConfig.videoFallbackImagePath
            }, Bitmap.Config.HARDWARE
        )
    }
}
