/*
 * Draws one channel row as a button for assigning it to currentChannel, marked "✓ " when
 * epgAssignments maps currentChannel's key to the row's key.
 */
package com.DORVONO.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class ChannelEpgButtonItem(
    private val items: List<TvChannel>,
    private val epgAssignments: Map<String, String>,
    private val currentChannel: TvChannel,
    private val actions: MobileManagementActions,
    private val page: MutableState<ManagementPage>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        // Example: with epgAssignments {"a" to "b"} and currentChannel key "a", only the row keyed
        // "b" shows the check mark.
        val selected = epgAssignments[currentChannel.key] == item.key
        val clickAction = remember(actions, currentChannel, item, page) {
            AssignEpgAction(actions, currentChannel, item, page)
        }
        ManagementButton(text = "${if (selected) "✓ " else ""}${item.name}", onClick = clickAction)
    }
}
