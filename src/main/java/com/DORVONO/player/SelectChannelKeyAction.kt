/*
 * Click handler that writes the channel's key into the shared selected-key state.
 */
package com.DORVONO.player

import androidx.compose.runtime.MutableState

internal class SelectChannelKeyAction(
    private val item: TvChannel,
    private val selectedKey: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        selectedKey.value = item.key
    }
}
