// Stand-in for the Torus wallpaper library (not served by any registry).
package com.google.android.torus.core.content

import android.content.res.Configuration

/** Configuration changes that LiveWallpaper forwards to an engine that implements this. */
interface ConfigurationChangeListener {
    fun onConfigurationChanged(newConfig: Configuration)
}
