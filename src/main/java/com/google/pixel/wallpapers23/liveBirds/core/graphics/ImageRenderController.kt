package com.google.pixel.wallpapers23.liveBirds.core.graphics

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.util.Size
import android.util.SizeF

import com.google.android.torus.math.MathUtils
import com.google.pixel.wallpapers23.liveBirds.core.animation.AnimationController
import com.google.pixel.wallpapers23.liveBirds.core.config.AnimationConfig
import com.google.pixel.wallpapers23.liveBirds.core.utils.GraphicsUtils
import kotlin.math.min

/**
 * Renders the Image Mode Live Birds simulation.
 *
 * @param assetManager Android [AssetManager] to load the shader.
 * @param animationConfig [AnimationConfig] defining base shader values.
 * @param screenSize Updatable [Size] describing the available screen dimension.
 * @param animationController Central [AnimationController] used to calculate and receive current
 * animation states.
 */
class ImageRenderController(
    assetManager: AssetManager,
    private val animationConfig: AnimationConfig,
    private var screenSize: Size,
    private val animationController: AnimationController
) {
    //  Main shader and paint.
    private val imageShader = GraphicsUtils.loadShader(assetManager, "shaders/image.glsl")
    private val imagePaint = Paint().apply {
        shader = imageShader
    }

    //  Current image size provided to the shader for UV transformation calculation.
    private var imageSize = SizeF(1f, 1f)

    /**
     * Starts at the minimum luminance until the first render overwrites it from the animation
     * controller.
     */
    init {
        imageShader.setFloatUniform(
            "lumMultiplier", animationConfig.minLuminanceMultiplier
        )
    }

    /**
     * Size uniforms are recomputed at once. Before updateImage, this uses the 1x1 imageSize.
     */
    fun resize(size: Size) {
        this.screenSize = size
        updateSizeUniforms()
    }

    fun render(canvas: Canvas) {
        // A zoomLevel of 0 gives frontMaxZoom and 1 gives frontMinZoom.
        imageShader.setFloatUniform(
            "scale", MathUtils.lerp(
                animationConfig.frontMaxZoom, animationConfig.frontMinZoom,
                animationController.zoomLevel
            )
        )

        imageShader.setFloatUniform("pageOffset", animationController.pageOffset)
        imageShader.setFloatUniform("lumMultiplier", animationController.luminanceMultiplier)

        canvas.drawPaint(imagePaint)
    }

    /**
     * This only detaches the shader; the bitmap passed to updateImage is never recycled here.
     */
    fun destroy() {
        imagePaint.shader = null
    }

    fun updateImage(image: Bitmap) {
        imageSize = SizeF(image.width.toFloat(), image.height.toFloat())

        // imageSize must be assigned first, because both uniform updates below read it.
        updateTextureUniforms(image)
        updateSizeUniforms()
    }

    /**
     * Updates the default shader size buffers.
     */
    private fun updateSizeUniforms() {
        //  the size multiplier is used to scale down the image onto the display.
        val sizeMultiplier = min(
            imageSize.width / screenSize.width,
            imageSize.height / screenSize.height
        )

        // Taking the min keeps the screen, scaled into image pixels, within the image on both
        // axes, so both offsets are zero or negative. For example, a 2000x1000 image on a
        // 1000x2000 screen gives ratios 2 and 0.5, so the multiplier is 0.5. The screen then maps
        // to 500x1000, with offsets -1500 and 0.
        val scaledScreenWidth = screenSize.width * sizeMultiplier
        val scaledScreenHeight = screenSize.height * sizeMultiplier

        val offsetX = scaledScreenWidth - imageSize.width
        val offsetY = scaledScreenHeight - imageSize.height

        imageShader.setFloatUniform("uvTransform", sizeMultiplier)

        imageShader.setFloatUniform(
            "imageScreenSizeHalf", scaledScreenWidth * 0.5f, scaledScreenHeight * 0.5f
        )
        imageShader.setFloatUniform(
            "imageScreenSizeOffset", offsetX, offsetY
        )
    }

    /**
     * Updates the image size and texture shader uniforms.
     */
    private fun updateTextureUniforms(bitmap: Bitmap) {
        imageShader.setFloatUniform("imageSize", imageSize.width, imageSize.height)

        // DECAL makes samples outside the bitmap transparent rather than repeated or clamped.
        val bitmapShader = BitmapShader(
            bitmap, Shader.TileMode.DECAL, Shader.TileMode.DECAL
        )

        imageShader.setInputBuffer(
            "texture", bitmapShader
        )
    }
}
