/*
 * Renders one row of the guide's category sidebar, picking the group id/title entry at the given
 * index. The label shows a marker when the row is selected, a lock when the group is blocked, the
 * title, and a count. Each callback is wrapped in remember, keyed on the callback and the group
 * id, so the lambda is reused across recompositions. Only the selected row receives the focus
 * requester.
 */
package com.DORVONO.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

class GuideCategorySidebarItem(
    private val items: List<Map.Entry<String, String>>,
    private val customGroupCounts: Map<String, Int>,
    private val blockedGroups: Set<String>,
    private val selectedCategoryId: String,
    private val onSelect: (String) -> Unit,
    private val onLongManage: (String) -> Unit,
    private val onPreview: (String) -> Unit,
    private val selectedCategoryFocusRequester: FocusRequester,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]; val groupId = item.key; val groupTitle = item.value
        // A group with no entry in customGroupCounts shows a count of 0.
        val recordingCount = customGroupCounts[groupId] ?: 0
        val blocked = blockedGroups.contains(groupId)
        val selected = selectedCategoryId == groupId
        // For example, a selected, blocked group titled News with count 3 is labeled "› 🔒 News
        // (3)", and selection also sets isRecording.
        GuideCategoryLongPressButton("${if (selected) "› " else ""}${if (blocked) "🔒 " else ""}$groupTitle ($recordingCount)", onClick = remember(onSelect, groupId) { { onSelect(groupId) } }, onLongPress = remember(onLongManage, groupId) { { onLongManage(groupId) } }, onPreviewFocus = remember(onPreview, groupId) { { onPreview(groupId) } }, modifier = if (selected) Modifier.focusRequester(selectedCategoryFocusRequester) else Modifier, enabled = true, isRecording = selected)
    }
}
