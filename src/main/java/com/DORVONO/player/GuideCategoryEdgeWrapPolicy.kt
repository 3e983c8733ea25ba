package com.DORVONO.player

/**
 * Wraps the category rail around its ends once per key press; repeats of a
 * press that reach an edge stop there instead of wrapping.
 */
internal class GuideCategoryEdgeWrapPolicy {
    /**
     * Empty until the first focus report; -1 and 0 mark no wrapped press.
     */
    private var focusedId = ""
    private var wrappedDownTime = -1L
    private var wrappedDirection = 0

    fun onFocused(id: String) {
        focusedId = id
    }

    fun onDown(
        direction: Int,
        downTime: Long,
        repeatCount: Int,
        first: String,
        last: String,
    ): Action {
        require(direction == 1 || direction == -1)
        // A press that already wrapped does not wrap again.
        if (wrappedDirection == direction && wrappedDownTime == downTime) return Action.STOP_AT_EDGE
        if (first == last) {
            // With a single category there is nothing to wrap to.
            return if (focusedId == first) Action.STOP_AT_EDGE else Action.ALLOW
        }

        val atPhysicalEdge = if (direction > 0) {
            focusedId == last
        } else {
            focusedId == first
        }
        if (!atPhysicalEdge) return Action.ALLOW
        // Held repeats that reach the edge stop, so only a fresh press wraps.
        if (repeatCount != 0) return Action.STOP_AT_EDGE

        // Remember this press so its repeats stop at the new edge instead of wrapping back.
        wrappedDownTime = downTime
        wrappedDirection = direction
        return if (direction > 0) Action.WRAP_FIRST else Action.WRAP_LAST
    }

    /**
     * Releasing the other direction keeps the wrap record.
     */
    fun release(direction: Int) {
        if (direction == wrappedDirection) {
            wrappedDirection = 0
            wrappedDownTime = -1L
        }
    }

    enum class Action { ALLOW, STOP_AT_EDGE, WRAP_FIRST, WRAP_LAST }
}
