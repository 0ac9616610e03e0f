package io.gallero.sdk.ui.camera

/** How the camera view runs; with [saveDebugFramesSequence] each analyzed frame is saved as a PNG. */
class CameraXViewType(val saveDebugFramesSequence: Boolean = false)
