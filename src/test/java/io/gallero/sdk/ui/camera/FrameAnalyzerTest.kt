/*
 * Drives the camera view with made-up YUV frames through ImageAnalysis.deliver and checks what
 * frame handlers receive: upright and mirrored pixels, the finder crop and its rects, removed and
 * stopping handlers, fps pacing and saved debug frames. Each view is laid out at 480x800, and most
 * frames are the 64x48 frame at rotation 90 from deliver. Handlers keep copies of their frames in
 * a queue that next waits on, while drain waits until the analyzer thread has run all earlier
 * work.
 */
package io.gallero.sdk.ui.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import io.gallero.sdk.camera.CameraPreviewMode
import io.gallero.sdk.camera.FrameHandler
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class FrameAnalyzerTest {

    /**
     * Records each frame with a copy of its bitmap, because the image is valid only during
     * processFrame; check throws if the bitmap is already recycled, and stop is returned to cut
     * off the handlers after this one.
     */
    private class Handler(
        override val frameCroppingMode: FrameHandler.FrameCroppingMode = FrameHandler.FrameCroppingMode.FullFrame,
        private val stop: Boolean = false,
    ) : FrameHandler {
        val frames = LinkedBlockingQueue<Pair<FrameHandler.Frame, Bitmap>>()
        override fun processFrame(frame: FrameHandler.Frame) =
            stop.also { frames.put(frame to frame.image.bitmap.also { check(!it.isRecycled) }.copy(Bitmap.Config.ARGB_8888, false)) }
        /**
         * Waits up to 30 seconds; on timeout poll gives null and !! fails the test.
         */
        fun next() = frames.poll(30, TimeUnit.SECONDS)!!
    }

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Layout alone gives the view the 480x800 size that the visible and finder rects are computed
     * from.
     */
    private fun cameraView(vararg handlers: FrameHandler) =
        GalleroCameraXView(context).apply { layout(0, 0, 480, 800); handlers.forEach(::addFrameHandler) }

    // 64x48 at rotation 90, luma 2x + y: upright 48x64 with luma 2y + 47 - x.
    private fun GalleroCameraXView.deliver(onClose: () -> Unit = {}) =
        imageAnalysis!!.deliver(yuvFrame(64, 48, 90, onClose = onClose) { x, y -> 2 * x + y })

    /**
     * The executor has one thread, so the latch counts down only after every task queued before
     * it, including analysis of earlier frames.
     */
    private fun GalleroCameraXView.drain() =
        CountDownLatch(1).also { analyzerExecutor.execute(it::countDown) }.await(30, TimeUnit.SECONDS)

    /**
     * Passes only if the frame is closed within 30 seconds, whether or not a handler got it.
     */
    private fun GalleroCameraXView.deliverAndAwaitClose() =
        assertTrue(CountDownLatch(1).also { deliver(onClose = it::countDown) }.await(30, TimeUnit.SECONDS))

    private fun gray(luma: Int) = Color.rgb(luma, luma, luma)

    @Test
    fun deliversEachFrameUprightAndMirrored() {
        val handler = Handler()
        val view = cameraView(handler)
        view.deliver()
        val (frame, upright) = handler.next()
        assertEquals(listOf(64, 48, 90), listOf(frame.originalImageWidth, frame.originalImageHeight, frame.originalImageRotation))
        assertEquals(48 to 64, upright.width to upright.height)
        // Upright (0,0) comes from source (0,47), luma 0 + 47 = 47, as the formula gives.
        for (x in 0 until 48) for (y in 0 until 64) assertEquals(gray(2 * y + 47 - x), upright.getPixel(x, y))

        view.mirrorAnalyzerFrame = true
        view.deliver()
        val mirrored = handler.next().second
        // Mirroring flips each upright row, so x becomes 47 - x and the luma 2y + 47 - (47 - x) =
        // 2y + x.
        for (x in 0 until 48) for (y in 0 until 64) assertEquals(gray(2 * y + x), mirrored.getPixel(x, y))

        view.imageAnalysis!!.deliver(yuvFrame(64, 48, 90, u = 160, v = 200) { _, _ -> 100 })
        // The 128 offset turns u and v into 32 and 72: red 100 + 1.402*72 = 200.9, green 100 -
        // 11.0 - 51.4 = 37.6, blue 100 + 1.772*32 = 156.7, each truncated.
        assertEquals(Color.rgb(200, 37, 156), handler.next().second.getPixel(0, 0))
    }

    @Test
    fun finderHandlerGetsTheFinderAreaAndAFinderOutsideTheFrameSkipsIt() {
        val handler = Handler(FrameHandler.FrameCroppingMode.Finder)
        val view = cameraView(handler)
        val finder = View(context).also { view.addView(it); view.finderView = it }
        // FIT_IN leaves bars above and below the preview; this finder reaches into the upper one.
        view.previewMode = CameraPreviewMode.FIT_IN
        finder.layout(90, 0, 390, 300)
        // FIT_IN scales by min(10, 12.5) = 10 with 80 px bars, so the finder top maps to (0 -
        // 80)/10/64 = -0.125; the frame is closed, an error is logged under the tag Camera, and
        // the handler gets nothing.
        view.deliverAndAwaitClose()
        assertTrue(ShadowLog.getLogsForTag("Camera").isNotEmpty())

        view.previewMode = CameraPreviewMode.FILL_IN
        // FILL_IN scales by max(10, 12.5) = 12.5, so the 600 px wide frame loses 60 px each side:
        // x 90 maps to (90 + 60)/12.5 = 12 px and y 250 to 20 px.
        finder.layout(90, 250, 390, 550)
        view.deliver()
        val (frame, cropped) = handler.next()
        assertTrue(handler.frames.isEmpty())
        assertEquals(Rect(12, 20, 36, 44), frame.croppingRect)
        assertEquals(24 to 24, cropped.width to cropped.height)
        // Crop pixel (0,0) is upright (12,20), luma 2*20 + 47 - 12 = 75; (23,23) is (35,43), luma
        // 98.
        assertEquals(listOf(gray(75), gray(98)), listOf(cropped.getPixel(0, 0), cropped.getPixel(23, 23)))
        // The view's right edge maps to (480 + 60)/12.5/48 = 0.9.
        assertEquals(0.9f, frame.visibleRect.right, 1e-6f)
        assertEquals(
            listOf(PointF(0.25f, 0.3125f), PointF(0.75f, 0.3125f), PointF(0.75f, 0.6875f), PointF(0.25f, 0.6875f)),
            view.pendingSizes,
        )

        view.previewMode = CameraPreviewMode.FIT_IN
        view.deliver()
        // In FIT_IN the whole frame fits inside the view, so the visible rect, clipped to 0..1,
        // covers all of it.
        assertEquals(RectF(0f, 0f, 1f, 1f), handler.next().first.visibleRect)

        // A portrait frame at 0 misses this finder, so the crop fails.
        finder.layout(380, 300, 470, 400)
        view.imageAnalysis!!.deliver(yuvFrame(48, 64, 0) { _, _ -> 0 })
        assertEquals(48, handler.next().second.width)
    }

    @Test
    fun removedHandlerGetsNoFrameAndWithoutHandlersFramesAreClosed() {
        val removed = Handler()
        val kept = Handler()
        val view = cameraView(removed, kept)
        view.removeFrameHandler(removed)
        view.apply { deliver(); drain() }
        // A handler removed before delivery gets nothing, while the one kept still gets the frame.
        assertEquals(0 to 1, removed.frames.size to kept.frames.size)

        view.removeFrameHandler(kept)
        // With no handlers left, the frame must still be closed.
        view.deliverAndAwaitClose()
    }

    @Test
    fun handlerThatReturnsTrueStopsTheHandlersAfterIt() {
        val handlers = arrayOf(Handler(), Handler(stop = true), Handler())
        cameraView(*handlers).apply { deliver(); drain() }
        assertEquals(listOf(1, 1, 0), handlers.map { it.frames.size })
    }

    @Test
    fun framesDuringTheFpsWaitAreDroppedAndTheNextIsAnalyzed() {
        val handler = Handler()
        val view = cameraView(handler)
        // An unpaced first frame warms up, so the paced one takes far less than its second.
        view.deliver()
        handler.next()
        view.analyzerFpsLimit = 1
        view.deliver()
        handler.next()
        // The analyzer waits about a second now.
        Thread.sleep(100)
        // The frame must be closed before deliver returns; ImageAnalysis.deliver closes on the
        // calling thread only when no analyzer is set, otherwise it queues the frame on the
        // executor.
        var closed = false
        view.deliver(onClose = { closed = true })
        assertTrue(closed)

        // Waits out the pacing delay, after which a new frame reaches the handler again.
        view.drain()
        view.deliver()
        handler.next()
    }

    @Test
    fun debugFramesAreSavedAsNumberedPngs() {
        val handler = Handler()
        // The test expects the frames in a folder named after the handler's class; deleting it
        // first makes the numbering start at 1.
        val folder = File(System.getProperty("java.io.tmpdir"), Handler::class.java.name).apply { deleteRecursively() }
        val view = cameraView(handler)
        view.cameraXViewType = CameraXViewType(saveDebugFramesSequence = true)
        repeat(2) { view.deliver(); handler.next() }
        assertEquals(listOf("1.png", "2.png"), folder.list()!!.sorted())
        // Width 48 shows that the upright frame is the one saved.
        assertEquals(48, BitmapFactory.decodeFile(File(folder, "2.png").path).width)
    }
}
