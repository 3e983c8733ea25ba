/*
 * Scrolls both live lists back to their first item, categories first, then channels.
 */
package com.DORVONO.player

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollListsToTop(liveCategoryListState: LazyListState, liveChannelListState: LazyListState) {
    liveCategoryListState.scrollToItem(0)
    liveChannelListState.scrollToItem(0)
}
