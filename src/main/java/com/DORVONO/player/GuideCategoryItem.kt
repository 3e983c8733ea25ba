/*
 * Builds the sidebar entry for the category at a given index as a long-press button. The label
 * shows the category's count, a lock mark if the category is in blockedGroups, and a leading
 * marker if it is the selected category. The selected entry also gets the focus requester.
 */
package com.DORVONO.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

// One category row of the guide sidebar; categories without channels are not shown.
class GuideCategoryItem(
    private val items: List<TvCategory>,
    private val categoryCounts: Map<String, Int>,
    private val blockedGroups: Set<String>,
    private val selectedCategoryId: String,
    private val onSelect: (String) -> Unit,
    private val onLongManage: (String) -> Unit,
    private val onPreview: (String) -> Unit,
    private val selectedCategoryFocusRequester: FocusRequester
) {
    @Composable
    fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        val cat = items[index]
        // Categories missing from categoryCounts count as zero, so this row emits no composable.
        val count = categoryCounts[cat.id] ?: 0
        if (count > 0) {
            val lockPrefix = if (blockedGroups.contains(cat.id)) "🔒 " else ""
            val label = when {
                // The marker goes before any lock mark, e.g. a selected, blocked category named
                // "News" with count 5 reads "› 🔒 News (5)".
                cat.id == selectedCategoryId -> "› $lockPrefix${cat.name}"
                else -> "$lockPrefix${cat.name}"
            }
            GuideCategoryLongPressButton(
                label = "$label ($count)",
                onClick = { onSelect(cat.id) },
                onLongPress = { onLongManage(cat.id) },
                onPreview = { onPreview(cat.id) },
                modifier = if (cat.id == selectedCategoryId) {
                    // Only the selected row attaches the shared requester, so focusing it lands on
                    // that row while it is composed.
                    Modifier.focusRequester(selectedCategoryFocusRequester)
                } else Modifier,
                wide = true,
                isSelected = cat.id == selectedCategoryId
            )
        }
    }
}
