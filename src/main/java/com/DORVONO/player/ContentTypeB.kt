/*
 * Maps a list index to the content type of that item; bad indexes throw.
 */
package com.DORVONO.player

class ContentTypeB(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
