package com.google.android.wallpapers.video.frameregistry

import com.google.android.wallpapers.video.frame.Frame.FrameInfo

/** Provide the frame information using various criteria with one video source. */
interface FrameRegistry {
  /** Total number of frames. */
  fun size(): Int

  /** Total number of distinct keyframes. */
  fun keyFrameSize(): Int

  /**
   * Returns null if the index is out of bound.
   *
   * @param index frame's index.
   * @return The frame's index, timestamp and keyframe flag, or null if the index is invalid.
   */
  fun getFrameInfoFromIndex(index: Int): FrameInfo?

  /**
   * Returns null if the timestamp does not match a valid frame.
   *
   * @param timestamp frame's timestamp.
   * @return The frame's index, timestamp and keyframe flag, or null if the timestamp does not match
   *   any frame.
   */
  fun getFrameInfoFromTimestamp(timestamp: Long): FrameInfo?

  /**
   * Calculates the closest frame's index to the input timestamp.
   *
   * @param timestamp frame's timestamp.
   * @return The frame's index closest to the given timestamp.
   */
  fun getClosestFrameIndexFromTimestamp(timestamp: Long): Int
}
