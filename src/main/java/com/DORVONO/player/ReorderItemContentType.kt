/*
 * Returns a null content type for every row. An out-of-range index still throws.
 */
package com.DORVONO.player

internal class ReorderItemContentType(
    private val items: List<TvCategory>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
