/*
 * Click handler that passes the channel and its chosen EPG source to the actions, then returns to
 * the channel page.
 */
package com.DORVONO.player

import androidx.compose.runtime.MutableState

internal class AssignEpgAction(
    private val actions: MobileManagementActions,
    private val channel: TvChannel,
    private val source: TvChannel,
    private val page: MutableState<ManagementPage>
) : () -> Unit {
    override fun invoke() {
        actions.onAssignEpg(channel, source)
        page.value = ManagementPage.CHANNEL
    }
}
