/*
 * Jumps the list to its first item at once, without animation.
 */
package com.DORVONO.player

import androidx.compose.foundation.lazy.LazyListState

private suspend fun scrollChannelListToTop(state: LazyListState) {
    state.scrollToItem(0)
}
