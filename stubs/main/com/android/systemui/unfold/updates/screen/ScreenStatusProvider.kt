// Stand-in for SystemUI's unfold library (not served by any registry).
package com.android.systemui.unfold.updates.screen

/** Tells its listeners when the screen turns on. */
interface ScreenStatusProvider {
    fun addCallback(listener: ScreenListener)

    fun removeCallback(listener: ScreenListener)

    interface ScreenListener {
        /** The screen turned on. */
        fun onScreenTurnedOn()

        /** The screen is to be taken as on at once. */
        fun markScreenAsTurnedOn()
    }
}
