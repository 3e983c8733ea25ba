/*
 * Captures a provider so a button can call the activation callback without arguments.
 */
package com.DORVONO.player

class ActivateProviderButtonAction(
    private val onActivate: (ProviderConfig) -> Unit,
    private val provider: ProviderConfig,
) : () -> Unit {
    override fun invoke() {
        this.onActivate.invoke(this.provider)
    }
}
