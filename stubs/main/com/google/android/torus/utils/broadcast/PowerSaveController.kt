// Stand-in for the Torus wallpaper library (not served by any registry).
package com.google.android.torus.utils.broadcast

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager

/** Follows the power save mode and tells [listener] when it changes. */
class PowerSaveController(
    context: Context,
    private val listener: PowerSaveListener?,
) : BroadcastEventController(context) {
    private val powerManager = context.getSystemService(PowerManager::class.java)

    var isPowerSaving = false
        private set

    override fun initResources(): Boolean = powerManager != null

    override fun onBroadcastReceived(context: Context, intent: Intent, action: String) {
        if (action == PowerManager.ACTION_POWER_SAVE_MODE_CHANGED) update(notify = true)
    }

    override fun onRegister(fireOnRegister: Boolean): IntentFilter {
        update(fireOnRegister)
        return IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)
    }

    override fun onUnregister() {}

    private fun update(notify: Boolean) {
        val powerSaving = powerManager?.isPowerSaveMode ?: return
        if (powerSaving == isPowerSaving) return
        isPowerSaving = powerSaving
        if (notify) listener?.onPowerSaveModeChanged(powerSaving)
    }

    interface PowerSaveListener {
        fun onPowerSaveModeChanged(isPowerSaveMode: Boolean)
    }
}
