package io.gallero.sdk.ui.camera.util

import android.graphics.Bitmap
import android.graphics.Rect
import io.gallero.sdk.camera.FrameHandler
import io.gallero.sdk.image.ImageRef
import java.io.File

object CameraImageUtils {

    /**
     * Returns the rect of the upright frame (a frame of [imageWidth] x [imageHeight] turned by
     * [imageRotation]) that [croppingMode] asks for: the whole frame, or [originRect] clipped to it.
     */
    fun calculateModifiedRect(
        croppingMode: FrameHandler.FrameCroppingMode,
        originRect: Rect,
        imageWidth: Int,
        imageHeight: Int,
        imageRotation: Int,
    ): Rect {
        // At 90 or 270 the upright frame has the sides swapped.
        val frame = if (imageRotation % 180 == 0) Rect(0, 0, imageWidth, imageHeight) else Rect(0, 0, imageHeight, imageWidth)
        return when (croppingMode) {
            FrameHandler.FrameCroppingMode.FullFrame -> frame
            // Rect.intersect leaves the rect unchanged when the two do not meet, so a finder
            // wholly outside stays outside the frame.
            FrameHandler.FrameCroppingMode.Finder -> Rect(originRect).apply { intersect(frame) }
        }
    }

    /** Writes [image] as the next numbered PNG (1.png, 2.png, ...) into the folder [name] under the cache folder. */
    fun saveFramesSequence(image: ImageRef, name: String) {
        val folder = File(System.getProperty("java.io.tmpdir"), name).apply { mkdirs() }
        // Takes the lowest free number. The numbers of deleted files are reused, and each save
        // checks all earlier names.
        val file = generateSequence(1) { it + 1 }.map { File(folder, "$it.png") }.first { !it.exists() }
        file.outputStream().use { image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
