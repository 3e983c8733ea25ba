/*
 * Turns a list index into its item's content type through the given function.
 */
package com.DORVONO.player

internal class CategoryContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
