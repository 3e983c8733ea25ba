/*
 * Binds one provider to a delete callback, producing a no-argument action.
 */
package com.DORVONO.player

class DeleteProviderAction(
    private val onDelete: (ProviderConfig) -> Unit,
    private val provider: ProviderConfig,
) : () -> Unit {
    override fun invoke() {
        this.onDelete.invoke(this.provider)
    }
}
