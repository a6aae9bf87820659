package com.selmemex.ats.util

import java.io.File
import java.io.InputStream
import java.util.logging.Logger

// Records go through java.util.logging, where SelmeMexLoggingHandler publishes them. Each helper
// calls its Logger itself, so the caller stands at the depth that the handler's stack walk expects.

fun logD(caller: Any, message: String) = Logger.getLogger(caller.javaClass.name).fine(message)

fun logW(caller: Any, message: String) = Logger.getLogger(caller.javaClass.name).warning(message)

fun logW(message: String) = Logger.getLogger("com.selmemex.ats").warning(message)

/**
 * Writes the stream into this file, replacing what it held, and closes the stream; a null stream
 * writes nothing.
 */
fun File.copyTo(inputStream: InputStream?) {
    inputStream?.use { input -> outputStream().use { input.copyTo(it) } }
}
