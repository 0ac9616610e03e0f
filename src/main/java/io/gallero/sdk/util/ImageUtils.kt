/*
 * Maps degrees to an ImageRotation; any other value makes first throw.
 */
package io.gallero.sdk.util

import io.gallero.sdk.image.ImageRotation

object ImageUtils {
    fun toImageRotation(degrees: Int): ImageRotation = ImageRotation.entries.first { it.degrees == degrees }
}
