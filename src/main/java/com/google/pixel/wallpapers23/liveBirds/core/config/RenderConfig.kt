/*
 * Holds mutable image paths for the light and dark variants; each path starts empty until a caller
 * assigns it.
 */
package com.google.pixel.wallpapers23.liveBirds.core.config

import android.content.res.Resources

data class RenderConfig(private val res: Resources) {
  var frontImagePath: String = ""
  var frontDarkImagePath: String = ""
  var videoFallbackImagePath: String = ""
  var videoFallbackDarkImagePath: String = ""
  var staticInternalImagePath: String = ""
  var staticInternalDarkImagePath: String = ""
}
