/*
 * Shares one Logger that writes error messages to the Android log.
 */
package io.gallero.sdk.util.log

import android.util.Log

object LoggerProvider {
    val logger = Logger()
}

class Logger {
    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }
}
