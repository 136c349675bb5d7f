/*
 * Tracks the charging state from ACTION_BATTERY_CHANGED broadcasts and passes updates to an
 * optional listener. Each broadcast, and each register call, reads BatteryManager.isCharging and
 * stores the result atomically, which then gates whether the listener is called.
 */
package com.google.pixel.wallpapers23.liveBirds.core.broadcast

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

import com.google.android.torus.utils.broadcast.BroadcastEventController

import java.util.concurrent.atomic.AtomicBoolean

class BatteryStatusController(context: Context, private val listener: BatteryStatusListener?) :
  BroadcastEventController(context) {
  private var charging: AtomicBoolean = AtomicBoolean(false)
  private var batteryManager: BatteryManager? =
    context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager?

  override fun initResources(): Boolean {
    // Returns false when the system has no battery service, which leaves the controller unable to
    // read a charging state.
    return batteryManager != null
  }

  override fun onBroadcastReceived(context: Context, intent: Intent, action: String) {
    if (Intent.ACTION_BATTERY_CHANGED == action) {
      batteryManager?.apply { setIsCharging(isCharging, true) }
    }
  }

  override fun onRegister(register: Boolean): IntentFilter {
    // Unregistering still records the current state but skips the listener, because notify follows
    // the register flag.
    batteryManager?.apply { setIsCharging(isCharging, register) }
    return IntentFilter(Intent.ACTION_BATTERY_CHANGED)
  }

  private fun setIsCharging(isCharging: Boolean, notify: Boolean) {
    // Only reports changes made while the previous state was not charging.
    if (charging.getAndSet(isCharging)) {
      return
    }
    // The listener is also called when the state goes from not charging to not charging, so it can
    // get repeated false reports.
    listener?.let {
      if (notify) {
        it.onBatteryStatusChanged(isCharging)
      }
    }
  }

  override fun onUnregister() {}

  interface BatteryStatusListener {
    fun onBatteryStatusChanged(isCharging: Boolean)
  }
}
