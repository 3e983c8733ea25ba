/*
 * Turns a per-item content-type lambda into an index-based one by reading items[index].
 */
package com.DORVONO.player

class MyListContentTypeFunction<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
