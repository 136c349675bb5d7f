// Stand-in for the Torus wallpaper library (not served by any registry).
package com.google.android.torus.core.extensions

import android.content.res.Configuration

/** True when the configuration is in night mode. */
fun Configuration.isDarkMode(): Boolean =
    (uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
