// Stand-in for the Torus wallpaper library (not served by any registry).
package com.google.android.torus.utils.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/** Receives the broadcasts that [onRegister]'s filter names while it is started. */
abstract class BroadcastEventController(private val context: Context) {
    private var receiver: BroadcastReceiver? = null

    /** Prepares what the controller needs; false leaves it unstarted. */
    abstract fun initResources(): Boolean

    abstract fun onBroadcastReceived(context: Context, intent: Intent, action: String)

    /** Returns the filter to register; [fireOnRegister] is the flag that [start] was given. */
    abstract fun onRegister(fireOnRegister: Boolean): IntentFilter

    abstract fun onUnregister()

    fun start(fireOnRegister: Boolean) {
        if (receiver != null || !initResources()) return
        val filter = onRegister(fireOnRegister)
        receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                onBroadcastReceived(context, intent, intent.action ?: return)
            }
        }
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
    }

    fun stop() {
        context.unregisterReceiver(receiver ?: return)
        receiver = null
        onUnregister()
    }
}
