package com.DORVONO.player

import java.io.IOException
import java.io.Reader

fun readBoundedText(reader: Reader, limit: Int): String {
    val output = StringBuilder(minOf(limit, 8192))
    val buffer = CharArray(4096)
    while (true) {
        val read = reader.read(buffer)
        if (read < 0) break
        // Checked before appending, so exactly limit chars passes and one more throws.
        if (output.length.toLong() + read > limit) throw IOException("Provider response exceeds guide budget")
        output.appendRange(buffer, 0, read)
    }
    return output.toString()
}
