/*
 * Renders one channel of a lazy list as a guide menu button that passes that channel to onAssign
 * when pressed.
 */
package com.DORVONO.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class GuideAssignChannelRow(
    private val items: List<TvChannel>,
    private val assignedSourceKey: String,
    private val onAssign: (TvChannel) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) = with(scope) {
                val ch = items[index]
                // Only the channel whose key equals assignedSourceKey gets the check-mark prefix.
                val label = if (ch.key == assignedSourceKey) "✓ ${ch.name}" else ch.name
                GuideMenuButton(label, { onAssign(ch) })
            }
}
