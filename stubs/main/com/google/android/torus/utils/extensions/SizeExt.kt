// Stand-in for the Torus wallpaper library (not served by any registry).
package com.google.android.torus.utils.extensions

import android.util.Size

/** Width over height. */
val Size.aspectRatio: Float
    get() = width.toFloat() / height
