// Stand-in for the video-analytics SDK's logging (its maker's, served by no registry): loggers that print.
package com.npaw.shared.extensions

object Log {
    class Logger(private val tag: String) {
        fun debug(message: String) = println("[$tag] $message")

        fun error(message: String) = System.err.println("[$tag] ERROR $message")
    }
}
