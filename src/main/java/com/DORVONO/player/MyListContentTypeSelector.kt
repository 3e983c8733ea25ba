/*
 * Gives a lazy list the content type of the item at an index by applying contentType to
 * items[index].
 */
package com.DORVONO.player

internal class MyListContentTypeSelector(
    private val contentType: (Any) -> String,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {                             return contentType(items[index])
    }
}
