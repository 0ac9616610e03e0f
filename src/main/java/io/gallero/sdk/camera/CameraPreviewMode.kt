package io.gallero.sdk.camera

/** FILL_IN fills the view with the frame and crops its overflow; FIT_IN shows it whole with bars. */
enum class CameraPreviewMode { FILL_IN, FIT_IN }
