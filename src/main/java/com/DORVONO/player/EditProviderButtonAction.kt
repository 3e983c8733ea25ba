/*
 * Button action that passes its provider and the shared editing state to setProviderEditing when
 * invoked.
 */
package com.DORVONO.player

import androidx.compose.runtime.MutableState

class EditProviderButtonAction(
    private val provider: ProviderConfig,
    private val editingState: MutableState<ProviderConfig?>,
) : () -> Unit {
    override fun invoke() {
        setProviderEditing(this.editingState, this.provider)
    }
}
