/*
 * Draws one home grid tile from its index. Locked actions get a lock mark on their titles, and the
 * tile gets a remembered navigation click.
 */
package com.DORVONO.player

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class HomeItemContent(
    private val items: List<MobileHomeAction>,
    private val onNavigate: (AppScreen) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val action = items[index]
        MobileHomeTile(
            title = if (action.locked) "${action.title}  🔒" else action.title,
            enabled = action.enabled,
            onClick = remember(onNavigate, action) {
                HomeActionClickAction(
                    onNavigate = onNavigate,
                    action = action,
                )
            },
        )
    }
}
