/*
 * Invoked without arguments, hands its stored VOD item to onItem.
 */
package com.DORVONO.player

internal class VodItemSelectCallback(
    private val onItem: (VodItem) -> Unit,
    private val item: VodItem,
) : () -> Unit {
    override fun invoke() {
        onItem(item)
    }
}
