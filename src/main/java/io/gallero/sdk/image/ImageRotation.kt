package io.gallero.sdk.image

/** Clockwise rotation that makes an image upright. */
enum class ImageRotation(val degrees: Int) { NONE(0), CLOCKWISE_90(90), CLOCKWISE_180(180), CLOCKWISE_270(270) }
