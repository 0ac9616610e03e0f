package io.gallero.sdk.image

import android.graphics.Bitmap
import android.graphics.Color
import java.nio.ByteBuffer

/** An upright ARGB_8888 image. close() frees it; closing it again does nothing. */
class ImageRef(val bitmap: Bitmap) {

    fun close() = bitmap.recycle()

    companion object {
        /**
         * Converts a YUV 4:2:0 frame (chroma at half resolution) to RGB (BT.601, full range), mirrors
         * each row when the origin is TOP_RIGHT, then turns it clockwise by the rotation.
         */
        fun fromYUV420(
            yData: ByteBuffer,
            yStride: Int,
            yPixelStride: Int,
            uData: ByteBuffer,
            uStride: Int,
            uPixelStride: Int,
            vData: ByteBuffer,
            vStride: Int,
            vPixelStride: Int,
            w: Int,
            h: Int,
            orientationAndOrigin: RawImageLoadOptions,
        ): ImageRef {
            val mirror = orientationAndOrigin.imageOrigin == ImageOrigin.TOP_RIGHT
            val rotation = orientationAndOrigin.imageRotation
            // A quarter turn swaps the sides: 64x48 at 90 gives 48x64.
            val (uprightWidth, uprightHeight) = if (rotation.degrees % 180 == 0) w to h else h to w
            // Upright width times height equals w times h, so one array serves every rotation.
            val pixels = IntArray(w * h)
            for (y in 0 until h) {
                for (x in 0 until w) {
                    val luma = (yData.get(y * yStride + x * yPixelStride).toInt() and 0xFF).toFloat()
                    // Chroma has half the resolution both ways: pixel (5, 3) reads chroma sample
                    // (2, 1).
                    val u = (uData.get(y / 2 * uStride + x / 2 * uPixelStride).toInt() and 0xFF) - 128
                    val v = (vData.get(y / 2 * vStride + x / 2 * vPixelStride).toInt() and 0xFF) - 128
                    // Each channel is truncated, then clamped. With luma 100, u 160 and v 200 (u
                    // 32 and v 72 after the offset), the pixel is (200, 37, 156).
                    val color = Color.rgb(
                        (luma + 1.402f * v).toInt().coerceIn(0, 255),
                        (luma - 0.344136f * u - 0.714136f * v).toInt().coerceIn(0, 255),
                        (luma + 1.772f * u).toInt().coerceIn(0, 255),
                    )
                    // Mirroring applies to source columns before the turn.
                    val sx = if (mirror) w - 1 - x else x
                    // The index of (sx, y) in the upright image, row by row.
                    pixels[when (rotation) {
                        ImageRotation.NONE -> y * w + sx
                        // For 64x48 at 90, source (0, 0) lands at index 47, the top-right pixel of
                        // the 48-wide upright image.
                        ImageRotation.CLOCKWISE_90 -> sx * h + h - 1 - y
                        ImageRotation.CLOCKWISE_180 -> (h - 1 - y) * w + w - 1 - sx
                        ImageRotation.CLOCKWISE_270 -> (w - 1 - sx) * h + y
                    }] = color
                }
            }
            return ImageRef(Bitmap.createBitmap(pixels, uprightWidth, uprightHeight, Bitmap.Config.ARGB_8888))
        }
    }
}
