/*
 * Turns an (index, provider) key function into an index-only lookup over a fixed list.
 */
package com.DORVONO.player

class ProviderIndexedItems(
    private val key: (Int, ProviderConfig) -> Any,
    private val items: List<ProviderConfig>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return this.key(index, this.items[index])
    }
}
