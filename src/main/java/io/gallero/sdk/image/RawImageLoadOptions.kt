/*
 * Pairs the rotation that makes a raw frame upright with its origin.
 */
package io.gallero.sdk.image

class RawImageLoadOptions(val imageRotation: ImageRotation, val imageOrigin: ImageOrigin)
