package com.DORVONO.player

import androidx.compose.foundation.lazy.grid.LazyGridState

/** Scrolls the VOD grid back to its first item. */
private class VodGridScrollToTopTwo(
    private val gridState: LazyGridState,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Jumps without animation; it suspends, so it must run in a coroutine.
        gridState.scrollToItem(0)
    }
}
