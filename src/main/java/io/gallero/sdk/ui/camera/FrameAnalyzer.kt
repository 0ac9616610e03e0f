/*
 * Runs CameraX analysis frames through registered frame handlers, cropping each frame to the
 * on-screen finder when one is laid out. The analyzer turns each YUV frame into an ImageRef,
 * prepares one image per cropping mode that any handler asks for, and passes them to the handlers
 * in order until one asks to stop. A counter makes it skip frames while one is still being
 * processed. An optional frame-rate limit detaches the analyzer for the rest of each frame
 * interval and then attaches it again.
 */
package io.gallero.sdk.ui.camera

import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import io.gallero.common.Result
import io.gallero.sdk.camera.FrameHandler
import io.gallero.sdk.image.ImageOrigin
import io.gallero.sdk.image.ImageRef
import io.gallero.sdk.image.RawImageLoadOptions
import io.gallero.sdk.ui.camera.util.CameraImageUtils
import io.gallero.sdk.util.ImageUtils
import io.gallero.sdk.util.log.LoggerProvider
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

/**
 * Needs the owning view for the finder geometry, the frame-rate limit, the image processor and the
 * ImageAnalysis use case that it detaches from and reattaches to.
 */
internal class FrameAnalyzer(private val view: GalleroCameraXView) : ImageAnalysis.Analyzer {

    /**
     * Guarded by its own monitor. It is a LinkedHashSet, so the handlers are called in the order
     * they were added.
     */
    private val frameHandlers = mutableSetOf<FrameHandler>()

    /**
     * Acts as a busy flag: above zero while a frame is being handled, including the throttling
     * delay.
     */
    private val inFlightCount = AtomicInteger(0)
    /**
     * Start time of the current frame, used to work out how much of the frame interval is left.
     */
    private var lastFrameNanos = 0L

    fun addFrameHandler(frameHandler: FrameHandler) {
        synchronized(frameHandlers) {
            frameHandlers.add(frameHandler)
        }
    }
    fun removeFrameHandler(frameHandler: FrameHandler) {
        synchronized(frameHandlers) {
            frameHandlers.remove(frameHandler)
        }
    }

    override fun analyze(image: ImageProxy) {
        // Frames that arrive while one is in flight, or when nothing is listening, are closed at
        // once so CameraX can deliver later ones.
        if (inFlightCount.get() >= 1 || frameHandlers.isEmpty()) {
            image.close()
            return
        }
        // runBlocking keeps the executor thread busy for the whole frame, including the throttling
        // delay below.
        runBlocking {
            lastFrameNanos = System.nanoTime()
            inFlightCount.incrementAndGet()

            // Mirroring is shown as an extra 180° turn. For example, a sensor rotation of 90
            // becomes 270.
            val imageToAnalyzeRotation = if (view.mirrorAnalyzerFrame) {
                (image.imageInfo.rotationDegrees + 180) % 360
            } else {
                image.imageInfo.rotationDegrees
            }
            val imageToAnalyzeWidth = image.width
            val imageToAnalyzeHeight = image.height

            val uprightWidth: Int
            val uprightHeight: Int
            var cropRect: Rect? = null
            // Upright size is the frame size after rotation. A 640x480 frame at 90° gives 480x640,
            // and at 0° stays 640x480.
            if (imageToAnalyzeRotation == 0 || imageToAnalyzeRotation == 180) {
                uprightWidth = if (imageToAnalyzeWidth >= imageToAnalyzeHeight) {
                    imageToAnalyzeWidth
                } else imageToAnalyzeHeight
                uprightHeight = if (imageToAnalyzeWidth >= imageToAnalyzeHeight) {
                    imageToAnalyzeHeight
                } else imageToAnalyzeWidth
            } else {
                uprightWidth = if (imageToAnalyzeWidth >= imageToAnalyzeHeight) {
                    imageToAnalyzeHeight
                } else imageToAnalyzeWidth
                uprightHeight = if (imageToAnalyzeWidth >= imageToAnalyzeHeight) {
                    imageToAnalyzeWidth
                } else imageToAnalyzeHeight
            }
            // The finder and visible rects are fractions of the upright frame, so they are scaled
            // into pixels here. A finder left of 0.1 on a 480-wide frame gives 48.
            val finderRect = view.calculateFinderRectF(uprightWidth, uprightHeight, view.previewMode)
            val visibleRect = view.calculateVisibleRectF(uprightWidth, uprightHeight, view.previewMode)
            if (finderRect != null) {
                cropRect = Rect(
                    (finderRect.left * uprightWidth).toInt(),
                    (finderRect.top * uprightHeight).toInt(),
                    (finderRect.right * uprightWidth).toInt(),
                    (finderRect.bottom * uprightHeight).toInt(),
                )
                // Check if the FinderRect is not outside the FrameRect
                // A finder that reaches outside the frame, or has zero area, skips the whole
                // frame. The counter is released so the next frame can still be analyzed.
                if (cropRect.left < 0 || cropRect.left > uprightWidth ||
                    cropRect.top < 0 || cropRect.top > uprightHeight ||
                    cropRect.right < 0 || cropRect.right > uprightWidth ||
                    cropRect.bottom < 0 || cropRect.bottom > uprightHeight ||
                    cropRect.width() <= 0 || cropRect.height() <= 0
                ) {
                    LoggerProvider.logger.e("Camera", "Finder overlay layout does not fit to the Camera preview frame.")
                    // Close the image and return to prevent further processing
                    image.close()
                    inFlightCount.decrementAndGet()
                    return@runBlocking
                }
                // Publishes the finder corners to the view in normalized coordinates, clockwise
                // from top-left. The list is empty when there is no finder.
                view.pendingSizes = listOf(
                    PointF(finderRect.left, finderRect.top),
                    PointF(finderRect.right, finderRect.top),
                    PointF(finderRect.right, finderRect.bottom),
                    PointF(finderRect.left, finderRect.bottom),
                )
            } else {
                view.pendingSizes = listOf()
            }

            // Handlers that share a cropping mode share one image. The rects are kept only for
            // modes that were cropped.
            val imageCache = mutableMapOf<FrameHandler.FrameCroppingMode, ImageRef>()
            val croppingRectsCache = mutableMapOf<FrameHandler.FrameCroppingMode, Rect>()

            // All three YUV420 planes go to the converter with their row and pixel strides, so
            // padded rows and interleaved chroma are read correctly.
            val plane0 = image.planes[0]
            val yBuf = plane0.buffer
            val yStride = plane0.rowStride
            val yPixStride = plane0.pixelStride

            val plane1 = image.planes[1]
            val uBuf = plane1.buffer
            val uStride = plane1.rowStride
            val uPixStride = plane1.pixelStride

            val plane2 = image.planes[2]
            val vBuf = plane2.buffer
            val vStride = plane2.rowStride
            val vPixStride = plane2.pixelStride

            val imageRotation = ImageUtils.toImageRotation(imageToAnalyzeRotation)
            // A mirrored frame is read from its top-right corner so it comes out flipped
            // horizontally.
            val imageOrigin = if (view.mirrorAnalyzerFrame) ImageOrigin.TOP_RIGHT else ImageOrigin.TOP_LEFT
            val fullFrame = ImageRef.fromYUV420(
                yData = yBuf,
                yStride = yStride,
                yPixelStride = yPixStride,
                uData = uBuf,
                uStride = uStride,
                uPixelStride = uPixStride,
                vData = vBuf,
                vStride = vStride,
                vPixelStride = vPixStride,
                w = imageToAnalyzeWidth,
                h = imageToAnalyzeHeight,
            orientationAndOrigin = RawImageLoadOptions(
                imageRotation = imageRotation,
                imageOrigin = imageOrigin
            )
            )

            // Cached first so that FullFrame handlers, and modes without a crop, reuse the
            // converted frame.
            imageCache[FrameHandler.FrameCroppingMode.FullFrame] = fullFrame
            // One snapshot serves the whole frame, so handlers added or removed from another thread
            // do not affect it.
            val handlers = synchronized(frameHandlers) { frameHandlers.toList() }
            handlers.forEach {
                val croppingMode = it.frameCroppingMode
                if (croppingMode != FrameHandler.FrameCroppingMode.FullFrame) {
                    // Without a finder, modifiedRect is null and cropImage returns fullFrame
                    // itself. Every mode then points at the same object.
                    val modifiedRect = cropRect?.let {
                        CameraImageUtils.calculateModifiedRect(
                            croppingMode = croppingMode,
                            originRect = it,
                            imageWidth = imageToAnalyzeWidth,
                            imageHeight = imageToAnalyzeHeight,
                            imageRotation = imageToAnalyzeRotation
                        )
                    }
                    // If cropping fails, the cache may also hold fullFrame itself under this mode.
                    imageCache[croppingMode] = cropImage(modifiedRect, fullFrame)
                    if (modifiedRect != null) {
                        croppingRectsCache[croppingMode] = modifiedRect
                    }
                }
            }

            // All planes are processed, so we can close the ImageProxy to free memory, and try to enqueue the next frame
            image.close()

            // Close the full frame image if it was allocated but not needed
            if (cropRect != null && handlers.none { it.frameCroppingMode == FrameHandler.FrameCroppingMode.FullFrame }) {
                // The full frame is closed here only if its own cache entry is its only reference.
                // If a failed crop stored fullFrame under another mode, it stays open for that
                // handler.
                if (imageCache.values.count { it === fullFrame } == 1) fullFrame.close()
                imageCache.remove(FrameHandler.FrameCroppingMode.FullFrame)
            }

            var stopFurtherProcessing = false

            handlers.forEach { processor ->
                if (!stopFurtherProcessing) {
                    // Logs and skips a handler whose mode has no prepared image, then moves on to
                    // the next handler.
                    val frameImage = imageCache[processor.frameCroppingMode]
                    if (frameImage == null) {
                        LoggerProvider.logger.e("GalleroCameraXView", "No image found for frame handler: ${processor.frameCroppingMode}")
                        return@forEach
                    }
                    val croppingRect = croppingRectsCache[processor.frameCroppingMode]
                    // With debug saving on, each handler's input is saved under the handler's
                    // class name.
                    if (view.cameraXViewType.saveDebugFramesSequence) {
                        CameraImageUtils.saveFramesSequence(frameImage, processor::class.java.name)
                    }
                    // A true result means the handler has claimed the frame. Later handlers in the
                    // snapshot do not see it.
                    stopFurtherProcessing = processor.processFrame(
                        FrameHandler.Frame(
                            image = frameImage,
                            originalImageWidth = imageToAnalyzeWidth,
                            originalImageHeight = imageToAnalyzeHeight,
                            originalImageRotation = imageToAnalyzeRotation,
                            croppingRect = croppingRect,
                            visibleRect = visibleRect,
                            finderMargin = view.finderMargin,
                            finderOuterThreshold = view.finderOuterThreshold,
                            cameraModule = view.cameraModule,
                            mirrorAnalyzerFrame = view.mirrorAnalyzerFrame,
                        )
                    )
                }
            }
            // Images are released only after every handler has returned, so handlers must not keep
            // them past processFrame.
            imageCache.values.forEach { it.close() }
            imageCache.clear()

            // With no limit, or a limit that is zero or negative, the busy flag is released at
            // once and the next frame is analyzed as soon as it arrives.
            val fpsLimit = view.analyzerFpsLimit?.toFloat()?.takeIf { it > 0f } ?: run {
                inFlightCount.decrementAndGet()
                return@runBlocking
            }
            // At 10 fps the interval is 100,000,000 ns. If this frame took 30 ms, the delay is 70
            // ms.
            val frameIntervalNanos = (1e9 / fpsLimit).toLong()
            val delayNanos = frameIntervalNanos - (System.nanoTime() - lastFrameNanos)
            val delayMillis = delayNanos / 1_000_000
            // Delays under one millisecond are cut down to zero and skipped.
            if (delayMillis > 0) {
                // No frames are delivered while the analyzer is detached. The counter is released
                // only after it is attached again, so the new frame gate opens once setup is
                // complete.
                view.imageAnalysis?.clearAnalyzer()
                delay(delayMillis)
                view.imageAnalysis?.setAnalyzer(view.analyzerExecutor, this@FrameAnalyzer)
                inFlightCount.decrementAndGet()
            } else {
                inFlightCount.decrementAndGet()
            }
        }
    }

    /**
     * Returns the region cut from sourceImage, or sourceImage itself when there is no rect or the
     * crop fails. Callers must allow for that shared object when they close images.
     */
    private fun cropImage(
        croppingRect: Rect?,
        sourceImage: ImageRef
    ): ImageRef {
        croppingRect?.let { rect ->
            view.imageProcessor.cropRect(sourceImage, RectF(rect)).let {
                return when (it) {
                    is Result.Success -> it.data
                    else -> {
                        LoggerProvider.logger.e("GalleroCameraXView", "Failed to crop image: $it")
                        sourceImage // Return original image if cropping fails
                    }
                }
            }
        } ?: return sourceImage // Return original image if no cropping rect is provided
    }
}
