/*
 * Suspend function object that scrolls the held grid state instantly to its first item, item 0,
 * when invoked.
 */
package com.DORVONO.player

import androidx.compose.foundation.lazy.grid.LazyGridState
import kotlinx.coroutines.CoroutineScope

private class VodBrowserScrollToTopThird(private val gridState: LazyGridState) : suspend (CoroutineScope) -> Unit {
override suspend operator fun invoke(scope: CoroutineScope): Unit {
gridState.scrollToItem(0)
        }
}
