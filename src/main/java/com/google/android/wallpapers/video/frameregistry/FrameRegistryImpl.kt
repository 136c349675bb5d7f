/*
 * Indexes a list of frame infos by list position and by timestamp, building a keyframe position
 * set and a timestamp-to-position map once at construction. Exact timestamp lookups return null on
 * a miss, while closest-index lookups fall back to mapping the timestamp across the whole
 * timestamp range.
 */
package com.google.android.wallpapers.video.frameregistry

import android.util.Log
import androidx.collection.LongSparseArray
import com.google.android.torus.math.MathUtils
import com.google.android.wallpapers.video.frame.Frame.FrameInfo
import kotlin.math.roundToInt

/**
 * Provide the following information on frames
 *
 * - The index of the frame in the frame set
 * - The time stamp in the video where the frame appears
 * - Whether the frame is a key frame
 */
class FrameRegistryImpl(private val frames: List<FrameInfo>) : FrameRegistry {

  /**
   * Holds list positions, not the FrameInfo index field.
   */
  private val keyFrames = hashSetOf<Int>()

  private val timestampToIndex = LongSparseArray<Int>()

  override fun size(): Int = frames.size

  override fun keyFrameSize(): Int = keyFrames.size

  init {
    frames.forEachIndexed { index, frameInfo ->
      if (frameInfo.isKeyFrame) {
        keyFrames.add(index)
      }
    }

    // When two frames share a timestamp, the later position overwrites the earlier one.
    frames.forEachIndexed { index, frameInfo -> timestampToIndex.put(frameInfo.timestamp, index) }
  }

  override fun getFrameInfoFromIndex(index: Int): FrameInfo? {
    return frames.getOrNull(index)
  }

  override fun getFrameInfoFromTimestamp(timestamp: Long): FrameInfo? {
    val frameIndex = timestampToIndex.get(timestamp)
    if (frameIndex == null) {
      Log.w(TAG, "The frame index for the timestamp ($timestamp) is null")
      return null
    }

    return frames.getOrNull(frameIndex)
  }

  override fun getClosestFrameIndexFromTimestamp(timestamp: Long): Int {
    // On a miss, maps the timestamp from the first..last frame timestamp range onto 0..lastIndex;
    // first() throws on an empty list.
    return timestampToIndex.get(timestamp)
      ?: MathUtils.map(
          timestamp,
          frames.first().timestamp,
          frames.last().timestamp,
          0f,
          frames.lastIndex.toFloat(),
        )
        .roundToInt()
  }

  companion object {
    private val TAG = FrameRegistryImpl::class.java.simpleName
  }
}
