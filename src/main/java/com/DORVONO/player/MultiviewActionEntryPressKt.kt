@file:JvmName("MultiviewActionEntryPressKt")

package com.DORVONO.player

// Panes that have not ended come first, the selected pane wins ties, and the
// two kept panes are returned in index order.
internal fun retainMultiviewPair(ended: List<Boolean>, selected: Int): List<Int> =
    ended.indices
        .sortedWith(compareBy<Int> { ended[it] }.thenBy { it != selected })
        .take(2)
        .sorted()
