package io.gallero.common

/** The outcome of an operation that can fail: its data, or a message that tells why it failed. */
sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()
    /**
     * Failure holds no data, so it fits a Result of any type.
     */
    data class Failure(val message: String) : Result<Nothing>()
}
