/*
 * Calls the move callback with its provider and an offset of +1.
 */
package com.DORVONO.player

class MoveProviderDownAction(
    private val onMove: (ProviderConfig, Int) -> Unit,
    private val provider: ProviderConfig,
) : () -> Unit {
    override fun invoke() {
        this.onMove.invoke(this.provider, 1)
    }
}
