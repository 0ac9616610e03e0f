package io.gallero.sdk.ui.camera

import android.view.Gravity
import android.view.View
import android.view.View.MeasureSpec
import android.widget.FrameLayout
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import io.gallero.sdk.camera.FrameHandler
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Runs the camera view as an app and a camera would, and prints what two frame handlers receive. */
@RunWith(RobolectricTestRunner::class)
class FrameAnalyzerExample {

    @Test
    fun run() {
        // The app: a 480x800 camera view with a 300x300 finder in its centre, and two handlers.
        val context = RuntimeEnvironment.getApplication()
        val cameraView = GalleroCameraXView(context)
        // Centred by gravity, the finder lies at (90, 250, 390, 550) once laid out.
        cameraView.finderView = View(context).also { cameraView.addView(it, FrameLayout.LayoutParams(300, 300, Gravity.CENTER)) }
        // Measure before layout, so the finder child gets its 300x300 size and its centred place.
        cameraView.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY))
        cameraView.layout(0, 0, 480, 800)
        val received = CountDownLatch(2)
        // One handler per cropping mode, so the latch waits for two frames.
        for (mode in FrameHandler.FrameCroppingMode.entries) {
            cameraView.addFrameHandler(object : FrameHandler {
                override val frameCroppingMode = mode
                override fun processFrame(frame: FrameHandler.Frame): Boolean {
                    val bitmap = frame.image.bitmap
                    println(
                        "$mode: ${bitmap.width}x${bitmap.height}, croppingRect ${frame.croppingRect}, visibleRect ${frame.visibleRect}, " +
                            "top left #%08X, bottom left #%08X".format(bitmap.getPixel(0, 0), bitmap.getPixel(0, bitmap.height - 1))
                    )
                    received.countDown()
                    // False, so the frame goes on to the second handler too.
                    return false
                }
            })
        }

        // The camera: a 64x48 frame at rotation 90 whose left half is dark, so that upright its top half is.
        cameraView.imageAnalysis?.deliver(yuvFrame(64, 48, 90) { x, _ -> if (x < 32) 40 else 200 })
        // The await result is ignored, so the corners print even if no frame arrived.
        received.await(30, TimeUnit.SECONDS)
        println("Finder corners: ${cameraView.pendingSizes}")
    }
}

/** A YUV_420 frame with the given luma per pixel and one chroma value for all. */
internal fun yuvFrame(w: Int, h: Int, rotation: Int, u: Int = 128, v: Int = 128, onClose: () -> Unit = {}, luma: (Int, Int) -> Int): ImageProxy {
    fun plane(stride: Int, bytes: ByteArray): ImageProxy.PlaneProxy = object : ImageProxy.PlaneProxy {
        override val buffer: ByteBuffer = ByteBuffer.wrap(bytes)
        override val rowStride = stride
        // Pixel stride 1: each plane is packed with no interleaving.
        override val pixelStride = 1
    }
    return object : ImageProxy {
        override val width = w
        override val height = h
        override val imageInfo = object : ImageInfo { override val rotationDegrees = rotation }
        /**
         * Chroma planes are half size both ways: 32x24 samples for a 64x48 frame. Odd sides round
         * down.
         */
        override val planes = arrayOf(
            plane(w, ByteArray(w * h) { luma(it % w, it / w).toByte() }),
            plane(w / 2, ByteArray(w * h / 4) { u.toByte() }),
            plane(w / 2, ByteArray(w * h / 4) { v.toByte() }),
        )
        override fun close() = onClose()
    }
}
