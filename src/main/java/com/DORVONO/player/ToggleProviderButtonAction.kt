/*
 * Button action that passes its provider to the enabled-toggle callback when invoked.
 */
package com.DORVONO.player

class ToggleProviderButtonAction(
    private val onToggleEnabled: (ProviderConfig) -> Unit,
    private val provider: ProviderConfig,
) : () -> Unit {
    override fun invoke() {
        this.onToggleEnabled.invoke(this.provider)
    }
}
