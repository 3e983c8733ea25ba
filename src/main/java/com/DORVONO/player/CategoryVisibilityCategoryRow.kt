/*
 * Renders one row of a lazy list of categories, showing the category's name, how many channels
 * carry its id, and whether it is hidden, and reports a tap with the category id.
 */
package com.DORVONO.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class CategoryVisibilityCategoryRow(
    private val items: List<TvCategory>,
    private val channels: List<TvChannel>,
    private val hiddenGroups: Set<String>,
    private val onToggleVisibility: (String) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) = with(scope) {
                val group = items[index]
                // Scans every channel for each row, so the count is 0 when no channel carries this
                // group id.
                val matchedCount = channels.count { ch -> ch.groupId == group.id }
                val isVisible = group.id !in hiddenGroups
                CategoryVisibilityRow(group.name, matchedCount, isVisible) {
                    onToggleVisibility(group.id)
                }
            }
}
