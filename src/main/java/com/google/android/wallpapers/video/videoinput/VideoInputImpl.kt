package com.google.android.wallpapers.video.videoinput

import android.content.res.AssetFileDescriptor
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.util.Log
import android.util.Size
import androidx.annotation.WorkerThread
import com.google.android.wallpapers.video.frame.Frame.FrameInfo
import com.google.android.wallpapers.video.frameregistry.FrameRegistry
import com.google.android.wallpapers.video.frameregistry.FrameRegistryImpl
import java.io.IOException
import java.util.ArrayList

/** Reads the video track of a video file with MediaExtractor and indexes its frames. */
class VideoInputImpl private constructor(
  override val extractor: MediaExtractor,
  override val format: MediaFormat,
  val resolution: Size,
  private val frameRate: Float,
  override val frameRegistry: FrameRegistry,
  override val mimeType: String,
  private val keyFrameDistance: Int,
) : VideoInput {

  /** Factory */
  companion object {
    private val TAG = VideoInputImpl::class.java.simpleName

    /**
     * Create the MediaExtractor object to extract frames from the video track of the video file.
     *
     * @param video [AssetFileDescriptor] of the video file
     * @return Video input with the video track selected.
     */
    @WorkerThread
    @Throws(IOException::class, RuntimeException::class)
    fun create(video: AssetFileDescriptor): VideoInputImpl {
      val extractor = MediaExtractor()
      extractor.setDataSource(video)

      // A file without a video track fails here.
      val videoTrackIndex = selectFirstAvailableVideoTrack(extractor)
        ?: throw RuntimeException("File doesn't have any video track.")

      extractor.selectTrack(videoTrackIndex)

      // Search forward from the beginning of the video to check keyframe distance.
      extractor.seekTo(/* timeUs= */ 0, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
      // This reads every sample, leaving the extractor at the end of the stream.
      val rawFramesInfo = getRawFramesInfo(extractor)
      val frameInfoList = mutableListOf<FrameInfo>()
      var firstKeyFrameIndex = -1
      var secondKeyFrameIndex = -1
      var index = 0
      for (rawFrameInfo in rawFramesInfo) {
        // Only the first two keyframes are recorded. Later keyframes do not change the distance.
        when {
          // We haven't got the first nearest keyframe so far.
          firstKeyFrameIndex < 0 -> {
            if (rawFrameInfo.isKeyFrame) {
              firstKeyFrameIndex = index
            }
          }
          // Here we have the first keyframe initialized.
          secondKeyFrameIndex < 0 -> {
            if (rawFrameInfo.isKeyFrame) {
              secondKeyFrameIndex = index
            }
          }
        }
        // Indices are assigned after sorting by timestamp, so index order follows timestamp order.
        frameInfoList.add(FrameInfo(index++, rawFrameInfo.timestamp, rawFrameInfo.isKeyFrame))
      }

      if (firstKeyFrameIndex < 0) {
        Log.e(TAG, "First frame is not keyframe?")
      }
      // For example, keyframes at 0 and 30 give 30. With fewer than two keyframes it is the total
      // frame count.
      val distanceBetweenKeyFrames =
        if (secondKeyFrameIndex < 0) frameInfoList.size else secondKeyFrameIndex - firstKeyFrameIndex
      val frameRegistry = FrameRegistryImpl(frameInfoList)

      val mediaFormat = extractor.getTrackFormat(videoTrackIndex)

      val mimeType: String =
        mediaFormat.getString(MediaFormat.KEY_MIME)
          ?: throw RuntimeException("There's an error with MIME Type")

      // getInteger throws if the format lacks the key. The same applies to width and height.
      val frameRate = mediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE)

      val width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH)
      val height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT)

      // Seek back to the beginning of the video for incoming requests.
      extractor.selectTrack(videoTrackIndex)
      // Rewinds after the full scan so the first read starts at the sync sample at or before time
      // 0.
      extractor.seekTo(/* timeUs= */ 0, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)

      return VideoInputImpl(
        extractor,
        mediaFormat,
        Size(width, height),
        frameRate.toFloat(),
        frameRegistry,
        mimeType,
        distanceBetweenKeyFrames,
      )
    }

    /**
     * Returns the index of the first track whose MIME type starts with "video/", or null if there
     * is none.
     */
    @WorkerThread
    private fun selectFirstAvailableVideoTrack(extractor: MediaExtractor): Int? {
      (0 until extractor.trackCount).forEach { index ->
        val mime = extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)
        if (mime?.startsWith("video/") == true) {
          return index
        }
      }
      return null
    }

    /**
     * Get timestamp and keyframe infos from MediaExtractor, sorted by timestamp.
     */
    @WorkerThread
    private fun getRawFramesInfo(extractor: MediaExtractor): ArrayList<FrameInfo> {
      val frameInfos = ArrayList<FrameInfo>()
      // Check that there really is a sample, sometimes sampleTime might have a negative value.
      while (extractor.sampleTime >= 0) {
        val isKeyFrame = (extractor.sampleFlags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
        frameInfos.add(
          FrameInfo(
            index = 0 /* Placeholder, since the index is not yet filled */,
            timestamp = extractor.sampleTime,
            isKeyFrame = isKeyFrame,
          )
        )
        extractor.advance()
      }
      // Samples are read in decode order, which can differ from timestamp order.
      frameInfos.sortBy { it.timestamp }
      return frameInfos
    }
  }


  override fun close() {
    // The extractor cannot be used after release.
    extractor.release()
  }
}
