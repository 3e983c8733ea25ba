/*
 * Applies contentType to the list item at an index and returns the result.
 */
package com.DORVONO.player

class GuideItemContentTypeAlt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
