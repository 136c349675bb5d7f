// Stand-in for the device's media extractor: Robolectric does not emulate MediaExtractor's samples,
// so this shadow reads the MP4 file for real with mp4parser. It is registered for the start and
// the tests in robolectric.properties.
package com.google.pixel.wallpapers23.host

import android.content.res.AssetFileDescriptor
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.channels.Channels
import org.mp4parser.muxer.InMemRandomAccessSourceImpl
import org.mp4parser.muxer.Track
import org.mp4parser.muxer.container.mp4.MovieCreator
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaExtractor::class)
class Mp4MediaExtractor {
    private var tracks: List<Track> = emptyList()
    private var track: Track? = null
    private var sampleTimesUs = LongArray(0)
    private var sampleIndex = 0

    @Implementation
    protected fun setDataSource(afd: AssetFileDescriptor) {
        // A positional read of the file's part; the descriptor stays open, as its owner keeps it.
        val bytes = ByteArray(afd.length.toInt())
        FileInputStream(afd.fileDescriptor).channel.read(ByteBuffer.wrap(bytes), afd.startOffset)
        tracks = MovieCreator.build(Channels.newChannel(bytes.inputStream()),
            InMemRandomAccessSourceImpl(bytes), "video").tracks
    }

    @Implementation
    protected fun getTrackCount(): Int = tracks.size

    @Implementation
    protected fun getTrackFormat(index: Int): MediaFormat {
        val track = tracks[index]
        val entry = track.sampleEntries.first()
        val mime = MIME_TYPES[entry.type] ?: "${track.handler}/${entry.type}"
        return MediaFormat().apply {
            setString(MediaFormat.KEY_MIME, mime)
            // As a device's extractor does, the largest sample tells the codec how big an input buffer must be.
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, track.samples.maxOf { it.size }.toInt())
            if (track.handler == "vide") {
                setInteger(MediaFormat.KEY_WIDTH, track.trackMetaData.width.toInt())
                setInteger(MediaFormat.KEY_HEIGHT, track.trackMetaData.height.toInt())
                setInteger(MediaFormat.KEY_FRAME_RATE,
                    Math.round(track.samples.size * track.trackMetaData.timescale.toDouble() / track.duration).toInt())
            }
        }
    }

    @Implementation
    protected fun selectTrack(index: Int) {
        val selected = tracks[index]
        val timescale = selected.trackMetaData.timescale
        var time = 0L
        sampleTimesUs = LongArray(selected.samples.size) { i ->
            (time * 1_000_000 / timescale).also { time += selected.sampleDurations[i] }
        }
        track = selected
        sampleIndex = 0
    }

    /** Moves to the sync sample at or before [timeUs], at or after it, or the closer of the two. */
    @Implementation
    protected fun seekTo(timeUs: Long, mode: Int) {
        val syncs = sampleTimesUs.indices.filter(::isSync)
        val previous = syncs.lastOrNull { sampleTimesUs[it] <= timeUs } ?: syncs.first()
        val next = syncs.firstOrNull { sampleTimesUs[it] >= timeUs } ?: syncs.last()
        sampleIndex = when (mode) {
            MediaExtractor.SEEK_TO_PREVIOUS_SYNC -> previous
            MediaExtractor.SEEK_TO_NEXT_SYNC -> next
            else -> if (timeUs - sampleTimesUs[previous] <= sampleTimesUs[next] - timeUs) previous else next
        }
    }

    @Implementation
    protected fun getSampleTime(): Long = if (hasSample()) sampleTimesUs[sampleIndex] else -1

    @Implementation
    protected fun getSampleFlags(): Int = when {
        !hasSample() -> -1
        isSync(sampleIndex) -> MediaCodec.BUFFER_FLAG_KEY_FRAME
        else -> 0
    }

    @Implementation
    protected fun advance(): Boolean {
        if (hasSample()) sampleIndex++
        return hasSample()
    }

    @Implementation
    protected fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        if (!hasSample()) return -1
        val sample = track!!.samples[sampleIndex].asByteBuffer()
        val size = sample.remaining()
        buffer.clear()
        buffer.position(offset)
        buffer.put(sample)
        buffer.position(offset).limit(offset + size)
        return size
    }

    @Implementation
    protected fun release() {
        tracks.forEach { it.close() }
        tracks = emptyList()
        track = null
    }

    private fun hasSample() = track != null && sampleIndex < sampleTimesUs.size

    // The sync sample table lists 1-based sample numbers; without one, every sample is a sync one.
    private fun isSync(index: Int) = track?.syncSamples?.contains(index + 1L) ?: true

    private companion object {
        val MIME_TYPES = mapOf(
            "avc1" to MediaFormat.MIMETYPE_VIDEO_AVC,
            "avc3" to MediaFormat.MIMETYPE_VIDEO_AVC,
            "hvc1" to MediaFormat.MIMETYPE_VIDEO_HEVC,
            "hev1" to MediaFormat.MIMETYPE_VIDEO_HEVC,
            "mp4a" to MediaFormat.MIMETYPE_AUDIO_AAC,
        )
    }
}
