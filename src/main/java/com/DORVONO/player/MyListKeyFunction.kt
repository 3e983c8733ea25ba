/*
 * Turns a per-item key lambda into an index lookup over items.
 */
package com.DORVONO.player

class MyListKeyFunction<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key(item)
    }
}
