/*
 * Applies key to the list item at an index, giving that entry's key.
 */
package com.DORVONO.player

class GuideItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
