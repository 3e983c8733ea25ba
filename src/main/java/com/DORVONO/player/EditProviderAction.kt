/*
 * When invoked, passes the captured provider and the shared editing state to setProviderEditing.
 */
package com.DORVONO.player

import androidx.compose.runtime.MutableState

class EditProviderAction(
    private val provider: ProviderConfig,
    private val editingState: MutableState<ProviderConfig?>,
) : () -> Unit {
    override fun invoke() {
        setProviderEditing(this.editingState, this.provider)
    }
}
