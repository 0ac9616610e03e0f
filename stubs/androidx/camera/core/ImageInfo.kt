// Stand-in for CameraX's ImageInfo, which no registry here serves: the rotation that makes a frame upright.
package androidx.camera.core

/**
 * Lacks CameraX's timestamp.
 */
interface ImageInfo {
    val rotationDegrees: Int
}
