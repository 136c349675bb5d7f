// Stand-in for the device's media codec, on Robolectric's: on a device getInputBuffer returns null
// for an index that is not a dequeued input buffer (one left from before a flush, say), where
// Robolectric's hands out the buffer and then rejects it when it is queued. It is registered for
// the start and the tests in robolectric.properties.
package com.google.pixel.wallpapers23.host

import android.media.MediaCodec
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.util.ReflectionHelpers

@Implements(MediaCodec::class)
class DequeuedBufferMediaCodec : ShadowMediaCodec() {
    @Implementation
    override fun getBuffer(input: Boolean, index: Int): ByteBuffer? {
        val dequeued: List<Int> = ReflectionHelpers.getField(this, "inputBuffersPendingQueuing")
        return if (input && index !in dequeued) null else super.getBuffer(input, index)
    }
}
