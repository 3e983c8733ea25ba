/*
 * Draws one channel row as a button, marked "✓ " when its key equals the shared selected key, with
 * a click action built from the row's channel and that state.
 */
package com.DORVONO.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class ChannelButtonItem(
    private val items: List<TvChannel>,
    private val selectedKey: MutableState<String?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = items[index]
        val selected = item.key == selectedKey.value
        // Rebuilt only when the channel at this index changes.
        val clickAction = remember(item) {
            SelectChannelKeyAction(item, selectedKey)
        }
        ManagementButton(text = "${if (selected) "✓ " else ""}${item.name}", onClick = clickAction)
    }
}
