/*
 * Tests VideoInputImpl indexing and FrameDecoder on the licorice raw resource and on test videos
 * in the /video test resources. The decoder works on its own threads and executors, so the tests
 * read its private fields and dump text by reflection and wait in real time. awaitState polls the
 * dump every 20 ms for up to 5 s and then asserts, so a state that is never reached fails,
 * reporting the last state seen. The decoder tests make Trace misuse only warn, because the
 * decoder can begin its trace section again after a flush.
 */
package com.google.android.wallpapers.video

import android.content.res.AssetFileDescriptor
import android.media.Image
import android.os.Handler
import android.os.HandlerThread
import android.os.ParcelFileDescriptor
import com.google.android.wallpapers.video.frame.Frame
import com.google.android.wallpapers.video.frame.FrameDecoder
import com.google.android.wallpapers.video.videoinput.VideoInputImpl
import com.google.pixel.wallpapers23.R
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowTrace
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class VideoDecodingTest {
    /**
     * Each call opens a new descriptor, so each input gets its own.
     */
    private fun raw() = VideoInputImpl.create(RuntimeEnvironment.getApplication().resources.openRawResourceFd(R.raw.licorice))

    private fun testVideo(name: String): AssetFileDescriptor {
        // The !! fails at once if the named file is not among the test resources.
        val file = File(javaClass.getResource("/video/$name")!!.toURI())
        // The descriptor covers the whole file, from offset 0 to its length.
        return AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length())
    }

    private fun keyFrameDistance(input: VideoInputImpl): Int = ReflectionHelpers.getField(input, "keyFrameDistance")

    private fun FrameDecoder.state() = dump().substringAfter("Current state: ").substringBefore("\n")

    private fun FrameDecoder.awaitState(state: String) {
        val end = System.currentTimeMillis() + 5000
        while (state() != state && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(state, state())
    }

    @Test
    fun indexesEveryFrameInTimeOrderWithTheKeyFrameDistance() {
        val input = raw()
        assertEquals(30, input.frameRegistry.size())
        assertEquals(2_900_000L, input.frameRegistry.getFrameInfoFromIndex(29)!!.timestamp)
        assertEquals(108, input.resolution.width)
        assertEquals("video/avc", input.mimeType)
        // Every frame of the raw video is a key frame, so the distance is 1. gop5.mp4 has 2 key
        // frames and a distance of 5.
        assertEquals(1, keyFrameDistance(input))
        val groups = VideoInputImpl.create(testVideo("gop5.mp4"))
        assertEquals(2, groups.frameRegistry.keyFrameSize())
        assertEquals(5, keyFrameDistance(groups))
    }

    @Test
    fun fileWithoutVideoTrackFails() {
        val error = assertThrows(RuntimeException::class.java) { VideoInputImpl.create(testVideo("audio_only.mp4")) }
        assertEquals("File doesn't have any video track.", error.message)
    }

    @Test
    fun requestsOutOfRangeOverTheLimitOrRepeatedAreNotQueued() {
        val decoder = FrameDecoder(raw())
        val busy = CountDownLatch(1)
        // A task that blocks the decoder's executor keeps it from taking queued requests, so
        // pending() counts only what requestFrame accepted.
        ReflectionHelpers.getField<ExecutorService>(decoder, "decoderExecutorService").submit { busy.await() }
        fun pending() = decoder.dump().substringAfter("Number of frame request: ").substringBefore("\n").toInt()
        // With 30 frames the valid indices are 0 to 29, so -1 and 30 are both rejected.
        decoder.requestFrame(-1)
        decoder.requestFrame(30)
        assertEquals(0, pending())
        decoder.requestFrame(3)
        decoder.requestFrame(3)
        assertEquals(1, pending())
        // Index 3 is already queued, so 19 new requests arrive, but the queue stops at 15.
        for (index in 0 until 20) decoder.requestFrame(index)
        assertEquals(15, pending())
        // The executor is released before destroy so its blocked thread can finish.
        busy.countDown()
        decoder.destroy()
    }

    @Test
    fun decoderInErrorIsResetAndRunsAgain() {
        ShadowTrace.doNotUseSetCrashOnIncorrectUsage(false)
        val decoder = FrameDecoder(raw())
        var running = false
        decoder.bindOnDecodingStateChanged(object : FrameDecoder.DecoderStateChangedListener {
            override fun onDecoderRunning() {
                running = true
            }

            override fun onDecoderReleased() {}

            override fun onError() {}
        })
        // Forcing ERROR by reflection makes the next request go through the reset path that the
        // log line and the running callback confirm.
        ReflectionHelpers.setField(decoder, "decoderState", FrameDecoder.DecoderState.ERROR)
        decoder.requestFrame(0)
        Thread.sleep(500)
        val log = ShadowLog.getLogsForTag("FrameDecoder").joinToString("\n") { it.msg }
        assertTrue(log, log.contains("Decoder was in ERROR state. Reset"))
        assertTrue(running)
        decoder.destroy()
    }

    @Test
    fun destroyAfterTheIdleReleaseEndsTheThreadsAndExecutorsOnce() {
        ShadowTrace.doNotUseSetCrashOnIncorrectUsage(false)
        val decoder = FrameDecoder(raw())
        decoder.requestFrame(0)
        decoder.awaitState("RELEASED")
        // The second destroy at the end checks that destroying an already ended decoder does not
        // throw.
        decoder.destroy()
        for (name in listOf("decoderThread", "imageThread")) {
            val thread = ReflectionHelpers.getField<HandlerThread>(decoder, name)
            // join waits up to 1 s for each thread to end before isAlive is checked.
            thread.join(1000)
            assertFalse(name, thread.isAlive)
        }
        for (name in listOf("decoderExecutorService", "messagesExecutorService")) {
            assertTrue(name, ReflectionHelpers.getField<ExecutorService>(decoder, name).awaitTermination(1, TimeUnit.SECONDS))
        }
        decoder.destroy()
    }

    @Test
    fun codecRestartedWithinTheIdleDelayIsNotReleasedMidDecode() {
        ShadowTrace.doNotUseSetCrashOnIncorrectUsage(false)
        val decoder = FrameDecoder(raw())
        decoder.requestFrame(0)
        // After one frame the codec goes to FLUSHED, so the next request restarts it.
        decoder.awaitState("FLUSHED")
        // Holding the callbacks thread keeps the restarted codec decoding past the delay.
        val held = CountDownLatch(1)
        ReflectionHelpers.getField<Handler>(decoder, "decoderHandler").post { held.await() }
        decoder.requestFrame(1)
        decoder.awaitState("RUNNING")
        // This sleep goes past the idle release delay. Because the held callbacks keep the codec
        // decoding, it must still be RUNNING and not released.
        Thread.sleep(1600)
        assertEquals("RUNNING", decoder.state())
        // Freeing the handler lets decoding complete, after which the codec returns to FLUSHED.
        held.countDown()
        decoder.awaitState("FLUSHED")
        decoder.destroy()
    }

    @Test
    fun onlyTheOwnersReleaseClosesTheFrame() {
        var closed = 0
        // A minimal Image whose only behaviour is to count close calls.
        val image = object : Image() {
            override fun getFormat() = 0
            override fun getWidth() = 1
            override fun getHeight() = 1
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes() = emptyArray<Plane>()
            override fun getHardwareBuffer() = null
            override fun close() {
                closed++
            }
        }
        val frame = Frame(Frame.FrameInfo(0, 0, true), image)
        // Before the transfer the renderer is not the owner, so this release leaves the image
        // open. After the transfer the decoder's release is ignored too.
        frame.tryRelease(Frame.Owner.RENDERER)
        frame.transferOwnershipTo(Frame.Owner.RENDERER)
        frame.tryRelease(Frame.Owner.DECODER)
        assertFalse(closed > 0)
        frame.tryRelease(Frame.Owner.RENDERER)
        assertEquals(1, closed)
    }
}
