package io.gallero.sdk.ui.camera

import android.content.Context
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.camera.core.ImageAnalysis
import io.gallero.sdk.camera.CameraModule
import io.gallero.sdk.camera.CameraPreviewMode
import io.gallero.sdk.camera.FrameHandler
import io.gallero.sdk.image.ImageProcessor
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min

/**
 * The camera view: shows the preview centred, scaled to fill (FILL_IN) or fit (FIT_IN) it, and hands
 * each analyzed frame to the registered frame handlers.
 */
class GalleroCameraXView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    var previewMode = CameraPreviewMode.FILL_IN
    var mirrorAnalyzerFrame = false
    var cameraModule = CameraModule.BACK
    var cameraXViewType = CameraXViewType()
    var analyzerFpsLimit: Int? = null
    var finderMargin = 0f
    var finderOuterThreshold = 0f

    /** The finder overlay, a child laid out inside this view; null for no finder. */
    var finderView: View? = null

    /** The finder's corners in the last analyzed frame, normalized; empty without a finder. */
    @Volatile
    var pendingSizes: List<PointF> = listOf()

    val imageProcessor = ImageProcessor()
    /**
     * One thread, so frames are analyzed one at a time and in order. A task queued here runs only
     * after the frames queued before it.
     */
    val analyzerExecutor = Executors.newSingleThreadExecutor()
    private val frameAnalyzer = FrameAnalyzer(this)
    /**
     * The analyzer is set at construction, so frames are analyzed as soon as they are delivered.
     */
    val imageAnalysis: ImageAnalysis? = ImageAnalysis.Builder().build().apply {
        setAnalyzer(analyzerExecutor, frameAnalyzer)
    }

    fun addFrameHandler(frameHandler: FrameHandler) = frameAnalyzer.addFrameHandler(frameHandler)

    fun removeFrameHandler(frameHandler: FrameHandler) = frameAnalyzer.removeFrameHandler(frameHandler)

    /** The part of the upright frame that the view shows, normalized to 0..1. */
    fun calculateVisibleRectF(frameWidth: Int, frameHeight: Int, previewMode: CameraPreviewMode) = RectF(0f, 0f, 1f, 1f).apply {
        // Before layout the view has no size, so the whole frame counts as visible.
        if (width > 0 && height > 0) intersect(toFrame(0, 0, width, height, frameWidth, frameHeight, previewMode))
    }

    /** The finder's area in the upright frame, normalized and not clipped; null without a finder. */
    fun calculateFinderRectF(frameWidth: Int, frameHeight: Int, previewMode: CameraPreviewMode) =
        finderView?.takeIf { width > 0 && height > 0 }?.run { toFrame(left, top, right, bottom, frameWidth, frameHeight, previewMode) }

    private fun toFrame(left: Int, top: Int, right: Int, bottom: Int, frameWidth: Int, frameHeight: Int, previewMode: CameraPreviewMode): RectF {
        val scaleX = width.toFloat() / frameWidth
        val scaleY = height.toFloat() / frameHeight
        // 480x800 view, 48x64 upright frame: FILL_IN takes scale 12.5 and offsetX -60, so the
        // visible part runs from 60/600 = 0.1 to 540/600 = 0.9 across. FIT_IN takes scale 10 and
        // shows all of it.
        val scale = if (previewMode == CameraPreviewMode.FILL_IN) max(scaleX, scaleY) else min(scaleX, scaleY)
        val offsetX = (width - frameWidth * scale) / 2
        val offsetY = (height - frameHeight * scale) / 2
        return RectF(
            (left - offsetX) / scale / frameWidth,
            (top - offsetY) / scale / frameHeight,
            (right - offsetX) / scale / frameWidth,
            (bottom - offsetY) / scale / frameHeight,
        )
    }
}
