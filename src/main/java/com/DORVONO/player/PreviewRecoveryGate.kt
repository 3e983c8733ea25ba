package com.DORVONO.player

// Only a caller presenting the captured key may recover, and only until the gate is disposed.
class PreviewRecoveryGate(private val expectedKey: String) {
    private var alive = true

    fun owns(currentKey: String?): Boolean = alive && currentKey == expectedKey

    fun mayRecover(currentKey: String?, foreground: Boolean, wantsPlayback: Boolean): Boolean =
        owns(currentKey) && foreground && wantsPlayback

    /**
     * This cannot be undone: afterwards owns and mayRecover always return false.
     */
    fun dispose() {
        alive = false
    }
}
