/*
 * Returns the content type of the item at the given index.
 */
package com.DORVONO.player

private class CategoryVisibilitySecondContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
