/*
 * Suspend function object that jumps the held grid state to item 0, without animation, once
 * invoked.
 */
package com.DORVONO.player

import androidx.compose.foundation.lazy.grid.LazyGridState
import kotlinx.coroutines.CoroutineScope

private class VodBrowserScrollToTopFirst(private val gridState: LazyGridState) : suspend (CoroutineScope) -> Unit {
override suspend operator fun invoke(scope: CoroutineScope): Unit {
gridState.scrollToItem(0)
        }
}
