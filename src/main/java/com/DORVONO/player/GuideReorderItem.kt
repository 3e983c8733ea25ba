/*
 * Draws one row of the channel reorder list as a full-width button. It hands click, focus and key
 * handling to separate handler objects that share the selected-key and moving-key states. Each row
 * compares its channel key with those states to decide whether it shows as selected or as being
 * moved.
 */
package com.DORVONO.player

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button

internal class GuideReorderItem(
    private val items: List<TvChannel>,
    private val selectedKey: MutableState<String?>,
    private val movingKey: MutableState<String?>,
    private val initialSelectedKey: String,
    private val firstFocus: FocusRequester,
    private val workingChannels: MutableState<List<TvChannel>>,
    private val dirty: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val channel = items[index]
        val selected = channel.key == selectedKey.value
        val focusedAndMoving = channel.key == movingKey.value

        Button(
            onClick = GuideReorderSelect(channel, focusedAndMoving, selectedKey, movingKey),
            modifier = Modifier
                .fillMaxWidth()
                .height(42.dp)
                .padding(vertical = 1.dp)
                .then(if (channel.key == initialSelectedKey) Modifier.focusRequester(firstFocus) else Modifier)
                .onFocusChanged(GuideReorderFocus(channel, movingKey, selectedKey))
                .onPreviewKeyEvent(GuideReorderKeys(focusedAndMoving, movingKey, workingChannels, selectedKey, dirty))
        ) {
            GuideReorderRowItem(focusedAndMoving, selected, index, channel)(this)
        }
    }
}
