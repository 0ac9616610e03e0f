package io.gallero.sdk.image

/** The corner where the first pixel of each row lies; TOP_RIGHT means the rows are mirrored. */
enum class ImageOrigin { TOP_LEFT, TOP_RIGHT }
