/*
 * Renders one group row of the copy-channel dialog, chosen by index from the id/title entries. A
 * row gets a check mark when the channel's key is in that group's member list, and a group with no
 * members entry counts as empty. The click action is remembered on its three inputs, so a change
 * in membership rebuilds it.
 */
package com.DORVONO.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

class GuideCopyChannelDialogItem(
    private val items: List<Map.Entry<String, String>>,
    private val customGroupMembers: Map<String, List<String>>,
    private val channel: TvChannel,
    private val onCopy: (String) -> Unit,
    private val customGroups: Map<String, *>,
    private val firstFocus: FocusRequester,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]; val groupId = item.key; val groupTitle = item.value
        val alreadyThere = (customGroupMembers[groupId] ?: emptyList()).contains(channel.key)
        // The focus requester goes to the row whose id equals the first key of customGroups, which
        // need not be items[0]. If customGroups is empty, no row gets it.
        GuideMenuButton(if (alreadyThere) "✓ $groupTitle" else groupTitle, onClick = remember(alreadyThere, onCopy, groupId) { GuideCopyChannelDialogCopy(alreadyThere, onCopy, groupId) }, modifier = if (groupId == customGroups.keys.firstOrNull()) Modifier.focusRequester(firstFocus) else Modifier)
    }
}
