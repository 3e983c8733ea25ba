/*
 * Content-type lookup that always yields null, but it still reads the item, so a bad index throws.
 */
package com.DORVONO.player

internal class GuideItemNullContentType(
    private val items: List<TvChannel>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index].let { null }
}
