package com.DORVONO.player

internal class MultiviewActionEntryPress {
    private var openingKey: Int? = null

    /**
     * A second begin replaces any key still tracked, without consuming its up event.
     */
    fun begin(keyCode: Int) {
        openingKey = keyCode
    }

    // Only the key that began the press is consumed, and it is released on its
    // up event; at most one key can be tracked at a time.
    fun consume(keyCode: Int, isUp: Boolean): Boolean {
        val key = openingKey ?: return false
        if (key != keyCode) return false
        if (isUp) openingKey = null
        return true
    }
}

// Panes that have not ended come first, the selected pane wins ties, and the
// two kept panes are returned in index order.
internal fun retainMultiviewPair(ended: List<Boolean>, selected: Int): List<Int> =
    ended.indices
        .sortedWith(compareBy<Int> { ended[it] }.thenBy { it != selected })
        .take(2)
        .sorted()
