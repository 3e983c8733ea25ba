/*
 * Applies contentType to the item at an index; out-of-range indexes throw.
 */
package com.DORVONO.player

class GuideListItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
