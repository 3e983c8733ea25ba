/*
 * Renders one row of a lazy group list as a button labelled with the group's title plus hidden and
 * blocked markers. Clicking the button opens that group in the editor.
 */
package com.DORVONO.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class GroupStatusItemContent(
    private val items: List<Pair<String, String>>,
    private val hiddenGroups: Set<String>,
    private val blockedGroups: Set<String>,
    private val groupId: MutableState<String>,
    private val customGroups: Map<String, String>,
    private val page: MutableState<ManagementPage>,
    private val name: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (key, title) = items[index]
        // The markers stack, so a group in both sets reads "Title • hidden • blocked".
        val hidden = if (hiddenGroups.contains(key)) " • hidden" else ""
        val blocked = if (blockedGroups.contains(key)) " • blocked" else ""
        ManagementButton(
            text = "$title$hidden$blocked",
            onClick = remember(groupId, key, customGroups, page) { EditGroupAction(key, customGroups, groupId, name, page) }
        )
    }
}
