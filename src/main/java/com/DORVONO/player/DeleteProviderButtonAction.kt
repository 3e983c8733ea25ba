/*
 * Lets a button trigger the delete callback for its captured provider.
 */
package com.DORVONO.player

class DeleteProviderButtonAction(
    private val onDelete: (ProviderConfig) -> Unit,
    private val provider: ProviderConfig,
) : () -> Unit {
    override fun invoke() {
        this.onDelete.invoke(this.provider)
    }
}
