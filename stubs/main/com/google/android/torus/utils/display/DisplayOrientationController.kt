// Stand-in for the Torus wallpaper library (not served by any registry).
package com.google.android.torus.utils.display

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.view.Display

/** Follows the default display's rotation between [start] and [stop]. */
class DisplayOrientationController(context: Context) : DisplayManager.DisplayListener {
    private val displayManager = context.getSystemService(DisplayManager::class.java)
    private var started = false

    var rotation: Int = currentRotation()
        private set

    fun start() {
        if (started) return
        started = true
        rotation = currentRotation()
        displayManager.registerDisplayListener(this, Handler(Looper.getMainLooper()))
    }

    fun stop() {
        if (!started) return
        started = false
        displayManager.unregisterDisplayListener(this)
    }

    override fun onDisplayChanged(displayId: Int) {
        if (displayId == Display.DEFAULT_DISPLAY) rotation = currentRotation()
    }

    override fun onDisplayAdded(displayId: Int) {}

    override fun onDisplayRemoved(displayId: Int) {}

    private fun currentRotation(): Int =
        displayManager.getDisplay(Display.DEFAULT_DISPLAY)?.rotation ?: 0
}
