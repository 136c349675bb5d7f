// Stand-in for the device's display: Robolectric leaves a display's committed state UNKNOWN, which
// WallpaperService takes as a screen that is off, so it never reports a wallpaper as visible. On a
// device the committed state follows the display's state once the screen is on. It is registered
// for the start and the tests in robolectric.properties.
package com.google.pixel.wallpapers23.host

import android.view.Display
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowDisplay

@Implements(Display::class)
class CommittedStateDisplay : ShadowDisplay() {
    @RealObject
    private lateinit var display: Display

    @Implementation
    protected fun getCommittedState(): Int = display.state
}
