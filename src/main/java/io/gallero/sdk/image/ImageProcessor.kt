/*
 * Copies a pixel area of an image into a new ARGB_8888 image, or returns a Failure when the area
 * is empty or reaches outside the image.
 */
package io.gallero.sdk.image

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import io.gallero.common.Result

class ImageProcessor {

    /** Returns a new image of the pixel area [rect] of [image]. */
    fun cropRect(image: ImageRef, rect: RectF): Result<ImageRef> {
        val source = image.bitmap
        // Each edge is rounded to the nearest integer, so 1.4..3.6 becomes 1..4 and covers pixels
        // 1 to 3.
        val area = Rect().also { rect.round(it) }
        if (area.isEmpty || !Rect(0, 0, source.width, source.height).contains(area)) {
            return Result.Failure("Crop area $area is empty or outside the ${source.width}x${source.height} image")
        }
        val pixels = IntArray(area.width() * area.height())
        source.getPixels(pixels, 0, area.width(), area.left, area.top, area.width(), area.height())
        return Result.Success(ImageRef(Bitmap.createBitmap(pixels, area.width(), area.height(), Bitmap.Config.ARGB_8888)))
    }
}
