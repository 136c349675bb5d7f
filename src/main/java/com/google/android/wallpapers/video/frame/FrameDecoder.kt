package com.google.android.wallpapers.video.frame

import android.graphics.ImageFormat
import android.hardware.HardwareBuffer
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread
import android.os.Trace
import android.util.Log
import androidx.core.os.TraceCompat
import com.google.android.wallpapers.video.videoinput.VideoInput
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * Decodes the video and provides frame images.
 *
 * The frame decoder manages the MediaCodec lifecycle. It also handles if there is an error in
 * it and gracefully recovers from it.
 */
class FrameDecoder(private val videoInput: VideoInput) {

  /**
   * Contains the different states for the frame decoder to help handle playback controls.
   */
  enum class DecoderState {
    // Can't be used and needs to be configured.
    UNINITIALIZED,
    // Configured to start processing a task.
    CONFIGURED,
    // Processing a task
    RUNNING,
    // Flushed after a task reached the end of stream.
    FLUSHED,
    // Not going to be needed anymore.
    RELEASED,
    // Error state. Reset necessary to recover.
    ERROR,
  }

  /**
   * Listener in charge of notifying any MediaCodec state changes back to the rendering thread.
   */
  interface DecoderStateChangedListener {
    /**
     * Notify that the MediaCodec just started running and can be bind to a surface.
     */
    fun onDecoderRunning()

    /**
     * Notify that the MediaCodec just got released and the surface needs to be unbind.
     */
    fun onDecoderReleased()

    /**
     * Notify that the MediaCodec is in an [DecoderState.ERROR] state and needs to be re-setup
     * to be recover.
     */
    fun onError()
  }

  private lateinit var decoder: MediaCodec
  private val decoderExecutorService = Executors.newSingleThreadExecutor { runnable ->
    Thread(runnable, "segment-decoding")
  }
  private val decoderThread = HandlerThread("decoder-callbacks").apply {
    // A failure on the callbacks thread is logged and turned into the ERROR state, so the listener
    // can trigger recovery through onError.
    uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, exception ->
      Log.e(TAG, "Uncaught exception in decoder-callbacks thread.", exception)

      synchronized(decoderLock) {
        setDecoderState(DecoderState.ERROR)
        decoderStateChangedListener?.onError()
      }
    }
    start()
  }
  private val decoderHandler = Handler(decoderThread.looper)

  private lateinit var imageReader: ImageReader
  private val imageThread = HandlerThread("image-callbacks").apply { start() }
  private val imageHandler = Handler(imageThread.looper)

  private val messagesExecutorService = ScheduledThreadPoolExecutor(1)
  private var decoderTimeoutErrorFuture: ScheduledFuture<*>? = null
  private var releaseDecoderFuture: ScheduledFuture<*>? = null
  private val frameRequests = ConcurrentLinkedQueue<Int>()
  private val availableInputBuffers = LinkedBlockingQueue<Int>()
  private val lastFrame = AtomicReference<Frame?>(null)
  private var decoderStateChangedListener: DecoderStateChangedListener? = null

  /**
   * Starting as RELEASED makes the first initDecoder call create a new codec instance.
   */
  private var decoderState: DecoderState = DecoderState.RELEASED
  private val decoderLock = Any()
  private val decodeFutures = ConcurrentLinkedQueue<Future<*>>()

  /**
   * Number of key frames in the video.
   */
  val totalVideoKeyframes: Int
    get() = videoInput.frameRegistry.keyFrameSize()

  private fun setDecoderState(newState: DecoderState) {
    Log.d(TAG, "Decoder state changed from $decoderState to $newState")

    decoderState = newState
  }

  init {
    // Call it to initialize the image reader. It needs to be done before setting up the decoding
    // because the latter requires having a surface.
    createImageReader()
    // Also ensure the decoder is in the expected state for decoding.
    initDecoder()
  }

  /**
   * Acquire the last decoded frame captured.
   *
   * The consumer has the ownership of the frame. It will release the frame later once it's
   * done using it.
   * */
  fun acquireFrame(): Frame? {
    // The frame is not cleared, so later calls can return the same frame until a newer image
    // replaces it.
    return lastFrame.get()?.apply { transferOwnershipTo(Frame.Owner.RENDERER) }
  }

  /**
   * Request a frame to be decoded. The thread may be blocked for some time if the internal thread
   * is busy.
   *
   * @param frameIndex index of the frame that needs to be decoded.
   */
  fun requestFrame(frameIndex: Int) {
    // Valid indices range from 0 to the registry size minus 1.
    if (frameIndex < 0 || frameIndex >= videoInput.frameRegistry.size()) {
      Log.e(TAG, "Requested $frameIndex for decoding but it is out of bounds of the video frame " +
          "registry. Can't process.")
      return
    }

    // At 15 pending requests, further requests are dropped rather than queued.
    if (hasReachedFrameRequestLimit()) {
      Log.i(TAG, "Requested $frameIndex for decoding but the request has hit the limit. Can't " +
          "process.")

      return
    }

    // Every accepted request restarts the timeout, which is cancelled only when an output buffer
    // comes back.
    scheduleTimeoutError()

    // Duplicate indices are ignored. With at most 15 entries, the linear contains check stays
    // cheap.
    if (!frameRequests.contains(frameIndex)) {
      frameRequests.add(frameIndex)
    }

    // Also ensure the decoder is in the expected state for decoding.
    synchronized(decoderLock) { decoder = initDecoder() }

    processPendingRequests()
  }

  /**
   * Destroy the decoding state to recover any resources used.
   */
  fun destroy() {
    synchronized(decoderLock) {
      // Repeated destroy calls return early here once the executors are shut down. A codec that
      // the idle delay already released still leaves its image reader and threads to free.
      if (decoderExecutorService.isShutdown) {
        Log.w(TAG, "Decoder is already destroyed.")
        return
      }
    }

    // Cancel any pending decoding to release the decoding thread.
    decodeFutures.forEach { decodeFuture -> decodeFuture.cancel(true) }
    decodeFutures.clear()

    // Indices from the codec are meaningless after it is released.
    availableInputBuffers.clear()
    synchronized(decoderLock) {
      releaseDecoderFuture?.cancel(true)
      if (decoderState != DecoderState.RELEASED) {
        releaseDecoder()
      }
    }

    decoderTimeoutErrorFuture?.cancel(true)

    // Free buffers are discarded before closing so the reader's memory is dropped right away.
    imageReader.discardFreeBuffers()
    imageReader.close()
    decoderThread.quit()
    imageThread.quit()
    decoderExecutorService.shutdown()
    messagesExecutorService.shutdown()

    frameRequests.clear()
  }

  /**
   * Bind a [DecoderStateChangedListener] to receive any [MediaCodec] state updates.
   */
  fun bindOnDecodingStateChanged(decoderStateChangedListener: DecoderStateChangedListener) {
    this.decoderStateChangedListener = decoderStateChangedListener
  }

  /**
   * Start waiting for a timeout. Cancel any future timeout scheduled to error out.
   *
   * The timeout can't be reset as the scheduling may be different.
   */
  private fun scheduleTimeoutError() {
    cancelTimeoutError()

    decoderTimeoutErrorFuture = messagesExecutorService.schedule({
      synchronized(decoderLock) {
        decoderStateChangedListener?.onError()
        setDecoderState(DecoderState.ERROR)

        Log.wtf(TAG, "Time between last frame request and output buffer released took longer " +
            "than $TIMEOUT_THRESHOLD. Trigger an error state to recover.")
      }
    }, TIMEOUT_THRESHOLD.toLong(), TimeUnit.MILLISECONDS)
  }

  /**
   * Stop any timeout.
   */
  private fun cancelTimeoutError() {
    if (decoderTimeoutErrorFuture?.isCancelled == false) {
      decoderTimeoutErrorFuture?.cancel(true)
    }
  }

  /**
   * Check if the frame request exceeds the maximum possible amount of requests.
   *
   * @return True if the pending frame requests is greater or equals to the limit. False otherwise.
   */
  private fun hasReachedFrameRequestLimit(): Boolean {
    return frameRequests.size >= FRAME_REQUESTS_LIMIT
  }

  /**
   * Setup decoding with its surface.
   *
   * Any time a new instance of [FrameDecoder] is created, this method should be called at least
   * once first before any frame requests are requested.
   *
   * Should only be triggered if the decoder was recently reset.
   */
  private fun initDecoder(): MediaCodec {
    // In an error state, MediaCodec.reset() or MediaCodec.release() needs to be called to leave that
    // state. It's critical to call MediaCodec.reset() because the surface of the image reader
    // expects frames to be processed or else there won't be a new frame to be processed by the
    // consumer.
    if (decoderState == DecoderState.ERROR || decoderState == DecoderState.RELEASED) {
      Log.d(TAG, "Initialize decoder.")

      // This can be performed at any point after creating a MediaCodec instance but before
      // configuring the MediaCodec. Clear the callback first to release the current decoder.
      if (decoderState == DecoderState.ERROR) {
        // After reset() the same instance is back in the uninitialized state and must be
        // configured again.
        decoder.reset()
        Log.d(TAG, "Decoder was in ${decoderState.name} state. " +
            "Reset to make it${DecoderState.UNINITIALIZED}.")
      }
      else if (decoderState == DecoderState.RELEASED) {
        decoder = MediaCodec.createDecoderByType(videoInput.mimeType)
        Log.d(TAG, "Decoder was in the ${decoderState.name} state. " +
            "Create a new instance: ${decoder.hashCode()}.")
      }

      setDecoderState(DecoderState.UNINITIALIZED)
      // The callback is cleared before a new one is set on the reset or newly created codec.
      decoder.setCallback(null)
    }
    else {
      return decoder
    }

    // In asynchronous mode, MediaCodec requires the callback to be set before configure().
    // Callbacks run on the decoder callbacks thread.
    decoder.setCallback(object : MediaCodec.Callback() {
      override fun onError(codec: MediaCodec, exception: MediaCodec.CodecException) {
        // Trace for crash report.
        TraceCompat.beginSection("FrameDecoder#onError")

        // This MediaCodec.CodecException is fatal to the decoding session. The MediaCodec instance
        // will be transitioned into an error state and will need to be reconfigured.
        try {
          Log.e(TAG, "MediaCoded#onError", exception)

          synchronized(decoderLock) {
            setDecoderState(DecoderState.ERROR)
            decoderStateChangedListener?.onError()
          }
        }
        finally {
          TraceCompat.endSection() // FrameDecoder#onError
        }
      }

      // These indices feed the decode thread, which blocks on take() until one is available.
      override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
        availableInputBuffers.add(index)
      }

      override fun onOutputBufferAvailable(codec: MediaCodec, index: Int,
                                           info: MediaCodec.BufferInfo) {
        // An empty buffer, such as one carrying only the end of stream flag, is released without
        // being rendered to the surface.
        val doRender = (info.size != 0)

        synchronized(decoderLock) {
          // Ensure any output buffer exists with an active MediaCodec. Otherwise, it may
          // lead to a crash for this whole subtask and it will cause the buffer produced by the
          // surface to lock.
          if (decoderState != DecoderState.RUNNING && decoderState != DecoderState.FLUSHED) {
            Log.e(TAG, "Failed to release output buffer.")

            setDecoderState(DecoderState.ERROR)
            decoderStateChangedListener?.onError()
          }
          else {
            // Rendering sends the frame to the image reader surface, which triggers the image
            // available listener.
            codec.releaseOutputBuffer(index, doRender)
          }

          // Any output buffer counts as progress and stops the 4000 ms timeout that the last
          // request started.
          cancelTimeoutError()
        }

        // When a stream is over, stop the MediaCodec. Flush after to ignore any remaining frames
        // at the end of the stream.
        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
          synchronized(decoderLock) {
            if (decoderState == DecoderState.RUNNING) {
              // After a flush the codec owns all its input buffers again, so any queued indices
              // are stale. It also has to be started again before it accepts input, which
              // processPendingRequests does from FLUSHED.
              decoder.flush()
              setDecoderState(DecoderState.FLUSHED)
              availableInputBuffers.clear()
              // Wait before releasing the decoder. If more frames come within the delay, don't
              // release the decoder.
              delayReleaseDecoder()
            }
            else {
              Log.e(TAG, "Decoder failed to flush because current state is ${decoderState.name}")
              setDecoderState(DecoderState.ERROR)
              decoderStateChangedListener?.onError()
            }
          }

          // Drop the futures that are already done or cancelled.
          decodeFutures.removeIf { decodeFuture ->
            decodeFuture.isDone || decodeFuture.isCancelled
          }

          // Requests that arrive while the codec is RUNNING are left queued, because
          // processPendingRequests only starts from CONFIGURED or FLUSHED. They are started here
          // once the flush is done.
          processPendingRequests()
        }
      }

      // This is required but there is no impact to changing format of the MediaCodec.
      override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) = Unit
    }, decoderHandler)

    // Note: This needs to be the last thing to be performed to setup the MediaCodec.
    decoder.configure(videoInput.format, imageReader.surface, null, 0)

    setDecoderState(DecoderState.CONFIGURED)

    Log.d(TAG, "Decoder is ${decoderState.name}. Ready for decoding.")

    return decoder
  }

  /**
   * Stop the [MediaCodec] instance and release its resources.
   */
  private fun releaseDecoder() {
    try {
      decoder.stop()
      setDecoderState(DecoderState.UNINITIALIZED)
    }
    catch (e: IllegalStateException) {
      Log.w(TAG, "Failed to stop decoder due to the wrong state. " +
          "Current state is ${decoderState.name}.")

      setDecoderState(DecoderState.ERROR)
    }
    finally {
      Trace.endAsyncSection("DecoderStarted", 0)
      decoder.release()
      setDecoderState(DecoderState.RELEASED)
      decoderStateChangedListener?.onDecoderReleased()
      // This clears the pending frame so the renderer cannot acquire an image from a released
      // codec. The decoder gives up its share of ownership.
      lastFrame.getAndSet(null)?.tryRelease(Frame.Owner.DECODER)

      Log.d(TAG, "Decoder is successfully ${decoderState.name}: ${decoder.hashCode()}.")
    }
  }

  /**
   * Delay the [MediaCodec] decoder release.
   *
   * Any call to this required the decoder to be in an active state as it may attempt to stop it.
   */
  private fun delayReleaseDecoder() {
    // Passing false lets a release that is already executing finish instead of interrupting it.
    releaseDecoderFuture?.cancel(false)

    releaseDecoderFuture = messagesExecutorService.schedule({
      synchronized(decoderLock) {
        // Any request made during the delay keeps the codec alive, so it can be restarted without
        // being recreated. A request that already restarted it is polled from the queue, so only a
        // codec still FLUSHED is idle.
        if (frameRequests.isEmpty() && decoderState == DecoderState.FLUSHED) {
          releaseDecoder()
        }
      }
    }, DELAYED_RELEASE_TIMEOUT.toLong(), TimeUnit.MILLISECONDS)
  }

  /**
   * Process the next frame requests if none are currently running.
   */
  private fun processPendingRequests() {
    // The executor has a single thread, so decode tasks run one at a time in submission order.
    val decodeFuture = decoderExecutorService.submit {
      decodeFutures.removeIf { decodeFuture ->
        decodeFuture.isDone || decodeFuture.isCancelled
      }

      synchronized(decoderLock) {
        // Start if the MediaCodec is at the right state and there are frames to process.
        if ((decoderState != DecoderState.CONFIGURED && decoderState != DecoderState.FLUSHED) ||
            frameRequests.isEmpty()) {
          // While the codec is RUNNING, the active decode loop picks up new requests through
          // getNextFrameRequest, so a second loop is never started.
          return@submit
        }
      }

      // Run the frame request.
      getNextFrameRequest().let { nextFrameTimestampRequest ->
        if (nextFrameTimestampRequest >= 0) {
          seekTo(nextFrameTimestampRequest)

          synchronized(decoderLock) {
            if (decoderState != DecoderState.CONFIGURED && decoderState != DecoderState.FLUSHED) {
              Log.w(TAG, "Decoder failed to start because current state is ${decoderState.name}")
            }
            else {
              Trace.beginAsyncSection("DecoderStarted", 0)
              // Indices left from an earlier session are no longer valid. Fresh ones arrive
              // through onInputBufferAvailable once start() runs.
              availableInputBuffers.clear()
              decoder.start()
              setDecoderState(DecoderState.RUNNING)
              decoderStateChangedListener?.onDecoderRunning()
            }
          }

          decodePendingRequests()
        }
      }
    }

    decodeFutures.add(decodeFuture)
  }

  /**
   * Process all pending frame requests and decode them.
   *
   * This should NOT happen on the main thread as it can hang indefinitely if it waits on the
   * producer (aka in this case a MediaCodec).
   *
   * The current [DecoderState] should be [DecoderState.RUNNING]. Otherwise, it breaks out of
   * running early. To ensure this doesn't happen, decoding the pending request should always
   * occur after a start has been issued and the stream is not at the end.
   *
   * It loops until it signals end of stream.
   */
  private fun decodePendingRequests() {
    try {
      val decodingExtractor = videoInput.extractor
      val videoFrameRegistry = videoInput.frameRegistry

      while (true) {
        synchronized(decoderLock) {
          // The loop ends once the state leaves RUNNING, for example after a flush, an error or a
          // release.
          if (decoderState != DecoderState.RUNNING) {
            Log.w(TAG, "Decoder is not playing. Current state: ${decoderState.name}")
            decodeFutures.removeIf { decodeFuture ->
              decodeFuture.isDone || decodeFuture.isCancelled
            }
            return
          }
        }

        // Wait for the next available input buffer. Once retrieved, give it to the decoder for
        // processing with the associated frame data.
        // This operation can't be batched and has to be done one by one.
        // If a thread can't query the next input buffer, the thread will be blocked until the
        // operation is successful.
        val inputBufferId = availableInputBuffers.take()
        val inputBuffer: ByteBuffer? = decoder.getInputBuffer(inputBufferId)
        if (inputBuffer == null) {
          Log.w(TAG, "Input buffer is null. Can't process decoding.")
          continue
        }

        val sampleSize = decodingExtractor.readSampleData(inputBuffer, 0)
        val currentTimestampIndex = videoFrameRegistry.getFrameInfoFromTimestamp(
            decodingExtractor.sampleTime)?.index
        // Polling here consumes the next request. When none is left, this sample carries the end
        // of stream flag so the codec drains its output and the end of stream path flushes it.
        val nextFrameTimestamp = getNextFrameRequest()
        val flags = if (nextFrameTimestamp < 0) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0

        decoder.queueInputBuffer(inputBufferId, 0, sampleSize, decodingExtractor.sampleTime,
            flags)

        // No more requests. Traversal is done.
        if (flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
          return
        }

        // Go through the video until the next frame request. If the next frame request is right
        // after the current frame, play it instead of seek to it.
        val nextTimestampIndex = videoFrameRegistry.getFrameInfoFromTimestamp(
            nextFrameTimestamp)?.index
        if (currentTimestampIndex == null || nextTimestampIndex == null) {
          break
        }

        // A request for the very next frame is reached by advancing the extractor. Any other
        // index, such as going from 10 to 14, seeks back to a sync frame, and every frame from
        // there on is decoded again.
        if (nextTimestampIndex == currentTimestampIndex + 1) {
          advance()
        }
        else {
          seekTo(nextFrameTimestamp)
        }
      }
    }
    catch (exception: Exception) {
      // The queue and dequeue operations can fail at any time. They shouldn't fail as the
      // input buffer should be available. If that happens, that means the buffer ids are
      // out of sync and either the SDK failed to propagate the ids or some operations are
      // being processed while others haven't been.
      if (exception is InterruptedException) {
        Log.e(TAG, "Getting a new input buffer took too long. " +
            "Thread was interrupted due to ${exception.cause}.")
      }

      if (exception is MediaCodec.CodecException) {
        Log.e(TAG, "Encountered a MediaCodec exception. ${exception.errorCode}")
      }

      if (exception is IllegalStateException) {
        Log.e(TAG, "Failed to get an input buffer due to ${exception.cause}.")
      }

      // Destroy cancels decode futures with interruption, which lands here. Skipping RELEASED
      // stops a finished teardown from being flipped back to ERROR and reported through onError.
      synchronized(decoderLock) {
        if (decoderState != DecoderState.RELEASED) {
          setDecoderState(DecoderState.ERROR)
          decoderStateChangedListener?.onError()
        }
      }
    }
  }

  /**
   * Retrieve the next frame request.
   *
   * @return The timestamp associated to the request. -1 is invalid.
   */
  private fun getNextFrameRequest(): Long {
    // -1 stands for both an empty queue and an index that is missing from the registry. Either one
    // ends the stream in the decode loop.
    return frameRequests.poll()?.let { frameRequestIndex ->
      videoInput.frameRegistry.getFrameInfoFromIndex(frameRequestIndex)?.timestamp ?: -1L
    } ?: -1L
  }

  /**
   * Jump the video to the previous sync frame indicated by the timestamp.
   */
  private fun seekTo(timestamp: Long) {
    // Decoding has to begin at a key frame, so the frames between the sync frame and the target
    // are decoded and output as well.
    videoInput.extractor.seekTo(timestamp, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
  }

  /**
   * Move the video playback to the next frame.
   */
  private fun advance() {
    videoInput.extractor.advance()
  }

  /**
   * Allocate an image reader instance to hold the frames decoded from the video segment file.
   * The image reader instance is used by the codec instance as the output buffer to store the
   * decoded frames.
   * Any images acquired from the ImageReader need to be closed before calling close(), or they
   * will continue to occupy output buffers from the reader, and attempts to acquire further images
   * will result in an IllegalStateException.
   *
   * @return The image reader instance.
   */
  private fun createImageReader(): ImageReader {
    // PRIVATE format with GPU sampled usage means the images are only meant to be sampled by the
    // GPU, not read by the CPU.
    imageReader = ImageReader.newInstance(videoInput.format.getInteger(MediaFormat.KEY_WIDTH),
        videoInput.format.getInteger(MediaFormat.KEY_HEIGHT),
        ImageFormat.PRIVATE,
        DECODING_MAX_IMAGE_SIZE,
        HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE)

    // acquireLatestImage closes any older queued images and keeps only the newest one.
    imageReader.setOnImageAvailableListener({ reader ->
      reader.acquireLatestImage()?.let { image ->
        val videoFrameRegistry = videoInput.frameRegistry
        // Image timestamps from a codec surface are in nanoseconds, while the frame registry uses
        // extractor microseconds. For example, 33_366_000 ns becomes 33_366 µs before the closest
        // frame is looked up.
        val closestFrameIndex =
            videoFrameRegistry.getClosestFrameIndexFromTimestamp(image.timestamp / 1000)
        val frameInfo = videoFrameRegistry.getFrameInfoFromIndex(closestFrameIndex)
        // This replaces the pending frame. The one it displaces is released by the decoder, so
        // unread images don't hold the reader's five buffers.
        if (frameInfo != null) {
          // Set the next frame that the renderer needs to acquire.
          // Since ImageReader's max instance is set to 5 instances, it needs to release the
          // expired ones.
          lastFrame.getAndSet(Frame(frameInfo, image))?.tryRelease(Frame.Owner.DECODER)
        }
      }
    },
    imageHandler)

    return imageReader
  }

  /**
   * Dump the current state of the Frame Decoder and MediaCodec.
   */
  fun dump(): String {
    return StringBuilder().apply {
      append("Frame decoder (${decoder.hashCode()}) information:")
      append('\n')

      append("Current state: ${decoderState.name}")
      append('\n')

      append("Number of frame request: ${frameRequests.size}")
      append('\n')

      append("Size of the available input buffers: ${availableInputBuffers.size}")
      append('\n')
    }.toString()
  }

  companion object {
    private val TAG : String = FrameDecoder::class.java.simpleName

    // Maximum number of images the image reader can hold at once.
    const val DECODING_MAX_IMAGE_SIZE = 5

    // Limit number of pending frame requests to not abuse the frame decoder.
    private const val FRAME_REQUESTS_LIMIT = 15

    // If the time between a request and output buffers being released takes longer than the
    // below, this may mean the decoder run into issues and is stuck in a loop.
    private const val TIMEOUT_THRESHOLD = 4000 // ms

    // Timeout to determine when to stop the decoder.
    private const val DELAYED_RELEASE_TIMEOUT = 1500
  }
}
