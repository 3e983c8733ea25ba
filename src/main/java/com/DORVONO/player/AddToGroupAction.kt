/*
 * Adds the channel to the custom group keyed by the entry, then shows the organization page.
 */
package com.DORVONO.player

import androidx.compose.runtime.MutableState

internal class AddToGroupAction(
    private val channel: TvChannel?,
    private val actions: MobileManagementActions,
    private val entry: Map.Entry<String, String>,
    private val page: MutableState<ManagementPage>
) : () -> Unit {
    override fun invoke() {
        // A null channel skips the add, but the page still changes.
        channel?.let { actions.onAddToCustomGroup(entry.key, it) }
        page.value = ManagementPage.ORGANIZATION
    }
}
