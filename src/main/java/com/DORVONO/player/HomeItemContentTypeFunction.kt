/*
 * Adapts a per-action content-type function to a lookup by index over the given actions.
 */
package com.DORVONO.player

internal class HomeItemContentTypeFunction(
    private val contentType: (MobileHomeAction) -> Any?,
    private val items: List<MobileHomeAction>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
