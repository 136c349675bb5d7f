// Stand-in for SystemUI's unfold library (not served by any registry).
package com.android.systemui.unfold.updates.hinge

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import java.util.function.Consumer

/** Reports the hinge angle in degrees from the hinge-angle sensor between [start] and [stop]. */
class HingeAngleProvider(
    private val sensorManager: SensorManager,
    private val handler: Handler,
) : SensorEventListener {
    private val callbacks = mutableListOf<Consumer<Float>>()
    private var started = false

    fun addCallback(callback: Consumer<Float>) {
        callbacks.add(callback)
    }

    fun start() {
        if (started) return
        // A device without a hinge sensor reports nothing.
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_HINGE_ANGLE) ?: return
        started = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST, handler)
    }

    fun stop() {
        if (!started) return
        started = false
        sensorManager.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        callbacks.forEach { it.accept(event.values[0]) }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
