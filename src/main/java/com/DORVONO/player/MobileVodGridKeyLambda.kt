/*
 * Turns an item key function into an index-based key lookup.
 */
package com.DORVONO.player

class MobileVodGridKeyLambda(
    private val key: (VodItem) -> Any,
    private val items: List<VodItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
