/*
 * Turns a per-item content-type function into an index lookup over items.
 */
package com.DORVONO.player

class ItemContentTypeProvider(
    private val contentType: (VodItem) -> Any?,
    private val items: List<VodItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
