/*
 * Renders one custom-group row of a lazy list as a LiveCategoryButton. Each item must be a
 * Map.Entry, with the group id as key and the display name as value. The count is derived from
 * customGroupMembers filtered against channelByKey. Unlike category rows, a group row is drawn
 * even when its count is zero. Focus and click go through FocusGroupAction and SelectGroupAction,
 * which share the caller's MutableState holders.
 */
package com.DORVONO.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class GroupItemContent(
    private val items: List<*>,
    private val customGroupMembers: Map<String, List<String>>,
    private val channelByKey: Map<String, TvChannel>,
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
        // The cast throws for any item that is not a Map.Entry.
        val categoryItem = items[index] as Map.Entry<String, String>
        val catId = categoryItem.key
        val catName = categoryItem.value

        // Only members that resolve to a known channel are counted
        val liveChannelCount = customGroupMembers[catId]?.count { channelByKey.containsKey(it) } ?: 0
        // Example: members [a, b, c] where only a and c are in channelByKey, with a blocked id,
        // give "🔒 Sports (2)".
        val displayName = "${if (blockedGroups.contains(catId)) "🔒 " else ""}$catName ($liveChannelCount)"
        val isSelected = selectedCategoryId == catId
        // Keyed on catId, so the handlers are rebuilt only when the row's group changes.
        val onCategoryFocused = remember(catId) {
            FocusGroupAction(catId, categoryRailFocused, channelListFocused, focusedCategoryId)
        }
        val onClick = remember(onSelectedCategoryChange, catId) {
            SelectGroupAction(catId, onSelectedCategoryChange, focusedCategoryId, focusChannelsAfterCategory)
        }

        LiveCategoryButton(
            title = displayName,
            isSelected = isSelected,
            onFocused = onCategoryFocused,
            onClick = onClick
        )
    }
}
