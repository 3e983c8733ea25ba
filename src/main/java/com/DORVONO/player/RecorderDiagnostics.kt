package com.DORVONO.player

import java.io.File

/**
 * Best-effort background log of recorder events. Only an uppercase event name
 * and counters made of allowlisted characters are written; the file is trimmed
 * to its newest lines once it grows past [MAX_BYTES].
 */
internal class RecorderDiagnostics(private val destination: File) {
    fun recordAsync(event: String, counters: String) {
        // Only uppercase letters and underscores from the first 32 characters survive; an event
        // with none of them is dropped.
        val safeCategory = event.take(32).filter { it.isUpperCase() || it == '_' }
        if (safeCategory.isEmpty() || !Regex("[a-zA-Z0-9_= .-]{1,360}").matches(counters)) return
        // Each event gets its own daemon thread, so the caller never waits for the file write.
        Thread(
            {
                try {
                    // The lock lives in the companion, so trimming and appending are serialized
                    // across all instances.
                    synchronized(fileLock) {
                        destination.parentFile?.mkdirs()
                        if (destination.exists() && destination.length() > MAX_BYTES) {
                            // Keeps the newest 32 KiB and drops its partial first line, unless the
                            // only newline is the final byte.
                            val retained = destination.readBytes().takeLast(KEEP_BYTES).toByteArray()
                            val firstLine = retained.indexOf('\n'.code.toByte())
                            destination.writeBytes(if (firstLine in 0 until retained.lastIndex) retained.copyOfRange(firstLine + 1, retained.size) else retained)
                        }
                        destination.appendText("epochMs=${System.currentTimeMillis()} event=$safeCategory $counters\n")
                    }
                } catch (e: Exception) {
                    // Diagnostics are best-effort; failures are ignored.
                }
            },
            "dorvono-ts-diagnostic",
        ).apply { isDaemon = true }.start()
    }

    companion object {
        private const val MAX_BYTES = 64 * 1024
        private const val KEEP_BYTES = 32 * 1024
        private val fileLock = Any()
    }
}
