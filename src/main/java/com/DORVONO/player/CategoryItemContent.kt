/*
 * Renders one category row of a lazy list as a LiveCategoryButton, using the TvCategory at the
 * given index. The row is drawn only when categoryChannelCounts gives the category a positive
 * count. Focus and click handlers are FocusCategoryAction and SelectCategoryAction objects that
 * share the caller's MutableState holders, so focus and selection changes land in state the
 * enclosing screen also reads.
 */
package com.DORVONO.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class CategoryItemContent(
    private val items: List<TvCategory>,
    private val categoryChannelCounts: Map<String, Int>,
    private val blockedGroups: Set<String>,
    private val selectedCategoryId: String?,
    private val onSelectedCategoryChange: (String) -> Unit,
    private val categoryRailFocused: MutableState<Boolean>,
    private val channelListFocused: MutableState<Boolean>,
    private val focusedCategoryId: MutableState<String>,
    private val focusChannelsAfterCategory: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val category = items[index]
        // A category id missing from the map counts as zero.
        val liveChannelCount = categoryChannelCounts[category.id] ?: 0
        // Empty categories are not shown
        if (liveChannelCount > 0) {
            // Example: a blocked category named News with 12 channels shows as "🔒 News (12)".
            val displayName = "${if (blockedGroups.contains(category.id)) "🔒 " else ""}${category.name} ($liveChannelCount)"
            val isSelected = selectedCategoryId == category.id
            // Remembered per category, so recompositions reuse the same handler instance.
            val onCategoryFocused = remember(category) {
                FocusCategoryAction(category, categoryRailFocused, channelListFocused, focusedCategoryId)
            }
            val onClick = remember(onSelectedCategoryChange, category) {
                SelectCategoryAction(category, onSelectedCategoryChange, focusedCategoryId, focusChannelsAfterCategory)
            }
            LiveCategoryButton(
                title = displayName,
                isSelected = isSelected,
                onFocused = onCategoryFocused,
                onClick = onClick
            )
        }
    }
}
