/*
 * Maps a list index to its item's key through the key function.
 */
package com.DORVONO.player

class ItemKeyProvider(
    private val key: (VodItem) -> Any,
    private val items: List<VodItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
