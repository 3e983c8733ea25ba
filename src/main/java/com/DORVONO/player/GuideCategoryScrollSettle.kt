package com.DORVONO.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import kotlinx.coroutines.flow.first

/** Waits until the category [LazyListState] has stopped scrolling. */
private suspend fun settleGuideCategoryScroll(categoryListState: LazyListState) {
    // Returns at once when already idle, so no frames are awaited in that case.
    if (!categoryListState.isScrollInProgress) return
    // Suspends until the scroll flag reads false.
    snapshotFlow { categoryListState.isScrollInProgress }.first { !it }
    // Let two more frames pass once scrolling has stopped.
    repeat(2) { withFrameNanos { } }
}
