/*
 * One-way switch: after cancel, mayStart is false even in the foreground.
 */
package com.DORVONO.player

class PlaybackStartGuard {
    var active: Boolean = true
        private set

    fun cancel() {
        active = false
    }

    fun mayStart(foreground: Boolean): Boolean = active && foreground
}
