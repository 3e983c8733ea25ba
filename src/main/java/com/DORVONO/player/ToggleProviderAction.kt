/*
 * Binds one provider to the enabled-toggle callback as a no-argument action.
 */
package com.DORVONO.player

class ToggleProviderAction(
    private val onToggleEnabled: (ProviderConfig) -> Unit,
    private val provider: ProviderConfig,
) : () -> Unit {
    override fun invoke() {
        this.onToggleEnabled.invoke(this.provider)
    }
}
