// Stand-in for CameraX's ImageProxy, which no registry here serves: a camera frame with its planes,
// as the analyzer reads it. The camera side (or a test) implements it.
package androidx.camera.core

import java.nio.ByteBuffer

/**
 * Lacks CameraX's format and cropRect.
 */
interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val imageInfo: ImageInfo
    val planes: Array<PlaneProxy>

    override fun close()

    interface PlaneProxy {
        val buffer: ByteBuffer
        val rowStride: Int
        val pixelStride: Int
    }
}
