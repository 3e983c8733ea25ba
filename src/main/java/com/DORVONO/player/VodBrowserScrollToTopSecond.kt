/*
 * Suspend function object that moves the held grid state straight to item 0, without animating,
 * when called.
 */
package com.DORVONO.player

import androidx.compose.foundation.lazy.grid.LazyGridState
import kotlinx.coroutines.CoroutineScope

private class VodBrowserScrollToTopSecond(private val gridState: LazyGridState) : suspend (CoroutineScope) -> Unit {
override suspend operator fun invoke(scope: CoroutineScope): Unit {
gridState.scrollToItem(0)
        }
}
