package com.DORVONO.player

/**
 * Throttles held-key repeat events for the category rail: the first repeat
 * waits for holdDelayMs, then movement is limited to one step per
 * repeatIntervalMs.
 */
internal class CategoryRepeatGate(
    private val holdDelayMs: Long = 275L,
    private val repeatIntervalMs: Long = 65L,
) {
    /**
     * Zero means no accepted press; the -1 values mark unset times.
     */
    private var activeDirection = 0
    private var pressDownTime = -1L
    private var firstEventAt = -1L
    private var lastMoveAt = -1L

    fun suppressDown(
        direction: Int,
        downTime: Long,
        eventTime: Long,
        repeatCount: Int,
    ): Boolean {
        require(direction == -1 || direction == 1)
        if (repeatCount > 0 && (activeDirection != direction || pressDownTime != downTime)) {
            // Consume repeated events whose first event was not accepted by this gate.
            return true
        }
        // A fresh press always moves and restarts the hold and interval clocks.
        if (repeatCount == 0) {
            activeDirection = direction
            pressDownTime = downTime
            firstEventAt = eventTime
            lastMoveAt = eventTime
            return false
        }

        // With the defaults, the first repeat moves at 275 ms, then at most once per 65 ms.
        if (eventTime - firstEventAt < holdDelayMs) return true
        if (eventTime - lastMoveAt < repeatIntervalMs) return true
        lastMoveAt = eventTime
        return false
    }

    /**
     * Releasing the other direction leaves the active press tracked.
     */
    fun release(direction: Int) {
        if (direction == activeDirection) reset()
    }

    fun reset() {
        activeDirection = 0
        pressDownTime = -1L
        firstEventAt = -1L
        lastMoveAt = -1L
    }
}
