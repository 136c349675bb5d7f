package com.google.android.wallpapers.video.videoinput

import android.media.MediaExtractor
import android.media.MediaFormat
import com.google.android.wallpapers.video.frameregistry.FrameRegistry
import java.io.Closeable

/**
 * Provides the extractor, format, frame registry and MIME type of a video track.
 */
interface VideoInput: Closeable {
  /**
   * Stateful reader of one track, so any read or seek moves the position for every user.
   */
  val extractor: MediaExtractor
  val format: MediaFormat
  val frameRegistry: FrameRegistry
  val mimeType: String
}
