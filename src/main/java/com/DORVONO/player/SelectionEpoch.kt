/*
 * Each invalidate() returns a new, higher token; accepts() matches only the current value.
 */
package com.DORVONO.player

class SelectionEpoch {
    var value: Long = 0L
        private set

    fun invalidate(): Long {
        value += 1L
        return value
    }

    fun accepts(token: Long): Boolean = value == token
}
