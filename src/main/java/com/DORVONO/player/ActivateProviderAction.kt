/*
 * Binds one provider to an activation callback as a no-argument action.
 */
package com.DORVONO.player

class ActivateProviderAction(
    private val onActivate: (ProviderConfig) -> Unit,
    private val provider: ProviderConfig,
) : () -> Unit {
    override fun invoke() {
        this.onActivate.invoke(this.provider)
    }
}
