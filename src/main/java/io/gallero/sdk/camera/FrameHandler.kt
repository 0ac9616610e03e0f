package io.gallero.sdk.camera

import android.graphics.Rect
import android.graphics.RectF
import io.gallero.sdk.image.ImageRef

/** Receives camera frames, cropped to the mode it asks for. */
interface FrameHandler {

    /**
     * A handler that does not override this gets the whole upright frame.
     */
    val frameCroppingMode: FrameCroppingMode
        get() = FrameCroppingMode.FullFrame

    /** Returns true to stop delivery of this frame to the handlers after this one. */
    fun processFrame(frame: Frame): Boolean

    /**
     * Finder asks for the finder's pixel area, clipped to the frame by
     * CameraImageUtils.calculateModifiedRect.
     */
    enum class FrameCroppingMode { FullFrame, Finder }

    /** [image] is upright and valid only during processFrame; the rects are in its upright frame. */
    class Frame(
        val image: ImageRef,
        val originalImageWidth: Int,
        val originalImageHeight: Int,
        val originalImageRotation: Int,
        val croppingRect: Rect?,
        val visibleRect: RectF,
        val finderMargin: Float,
        val finderOuterThreshold: Float,
        val cameraModule: CameraModule,
        val mirrorAnalyzerFrame: Boolean,
    )
}
