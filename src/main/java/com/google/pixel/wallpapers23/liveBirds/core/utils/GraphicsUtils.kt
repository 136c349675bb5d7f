package com.google.pixel.wallpapers23.liveBirds.core.utils

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RuntimeShader

object GraphicsUtils {
    /** Decodes the image asset [assetFileName] into a bitmap of [bitmapConfig]. */
    fun loadTexture(
        assetManager: AssetManager,
        assetFileName: String,
        bitmapConfig: Bitmap.Config = Bitmap.Config.ARGB_8888,
    ): Bitmap {
        val options = BitmapFactory.Options().apply { inPreferredConfig = bitmapConfig }
        return assetManager.open(assetFileName).use { BitmapFactory.decodeStream(it, null, options) }
            ?: throw IllegalArgumentException("Can't decode $assetFileName")
    }

    /** Builds a shader from the AGSL source in the asset [path]. */
    fun loadShader(assetManager: AssetManager, path: String): RuntimeShader =
        RuntimeShader(assetManager.open(path).bufferedReader().use { it.readText() })
}
