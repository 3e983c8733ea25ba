/*
 * Reads items[index], so out-of-range indexes still throw, but always returns null.
 */
package com.DORVONO.player

class ProviderIndexedItemsWithoutKey(
    private val items: List<ProviderConfig>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        this.items[index]
        return null
    }
}
