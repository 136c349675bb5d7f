package com.google.android.wallpapers.video.frame

import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.media.Image
import android.os.Trace
import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Represents a video frame and maintains the ownership of that frame. A video frame must be owned by
 * [Owner.DECODER] or [Owner.RENDERER]. Frames must be released by [tryRelease]. There must be one
 * Frame object for one real frame data.
 */
data class Frame(private val info: FrameInfo, private val image: Image) {
  enum class Owner {
    DECODER,
    RENDERER
  }

  @AnyThread
  data class FrameInfo(
    val index: Int,
    val timestamp: Long,
    val isKeyFrame: Boolean
  )

  /**
   * Unique per Frame from a shared counter, so the begin and end trace sections of one frame pair
   * up.
   */
  private val frameId = frameIdForLogging.getAndIncrement()

  @get:WorkerThread
  val bitmap: Bitmap? = image.hardwareBuffer?.let {
    Bitmap.wrapHardwareBuffer(it, ColorSpace.get(ColorSpace.Named.SRGB))
  }

  /** The current owner of this frame. */
  private var frameOwner = AtomicReference(Owner.DECODER)

  init {
    if (DEBUG) Trace.beginAsyncSection("Frame Allocated", frameId)
  }

  fun transferOwnershipTo(newOwner: Owner) {
    // Overwrites the owner whoever held it, so only the current owner may call this.
    frameOwner.set(newOwner)
  }

  @WorkerThread
  fun tryRelease(requester: Owner) {
    // A release from a non-owner does nothing, so a frame is closed only by the owner's release.
    if (requester != frameOwner.get()) {
      return
    }
    close()
  }

  private fun close() {
    image.close()
    if (DEBUG) Trace.endAsyncSection("Frame Allocated", frameId)
  }

  private companion object {
    private val DEBUG = false
    private val frameIdForLogging = AtomicInteger(1)
  }
}
