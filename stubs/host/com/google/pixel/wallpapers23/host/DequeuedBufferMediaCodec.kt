// Stand-in for the device's media codec, on Robolectric's: on a device getInputBuffer returns null
// for an index that is not a dequeued input buffer (one left from before a flush, say), where
// Robolectric's hands out the buffer and then rejects it when it is queued. And as on a device, the
// buffers hold the format's max-input-size, where Robolectric's keep their default 512 bytes.
// It is registered for the start and the tests in robolectric.properties.
package com.google.pixel.wallpapers23.host

import android.media.MediaCodec
import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.ClassName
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

    @Implementation
    override fun native_configure(
        keys: Array<String>, values: Array<Any>, surface: Surface?, crypto: MediaCrypto?,
        @ClassName("android.os.IHwBinder") descramblerBinder: Any?, flags: Int,
    ) {
        super.native_configure(keys, values, surface, crypto, descramblerBinder, flags)
        val size = values.getOrNull(keys.indexOf(MediaFormat.KEY_MAX_INPUT_SIZE)) as? Int ?: return
        // The fake codec copies each input buffer into the output buffer of the same index.
        for (name in listOf("inputBuffers", "outputBuffers")) {
            val buffers: Array<ByteBuffer> = ReflectionHelpers.getField(this, name)
            buffers.indices.filter { buffers[it].capacity() < size }.forEach {
                buffers[it] = ByteBuffer.allocateDirect(size).order(ByteOrder.LITTLE_ENDIAN)
            }
        }
    }
}
