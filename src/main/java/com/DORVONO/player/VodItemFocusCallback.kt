/*
 * Reports its stored VOD item to onFocusedItemChange as the focused one.
 */
package com.DORVONO.player

internal class VodItemFocusCallback(
    private val onFocusedItemChange: (VodItem?) -> Unit,
    private val item: VodItem,
) : () -> Unit {
    override fun invoke() {
        onFocusedItemChange(item)
    }
}
