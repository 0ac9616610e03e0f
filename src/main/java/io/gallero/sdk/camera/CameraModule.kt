/*
 * Names which camera module, front or back, a frame comes from.
 */
package io.gallero.sdk.camera

enum class CameraModule { FRONT, BACK }
