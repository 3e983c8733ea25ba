package com.DORVONO.player

internal class IndexedContentTypeLookup(
    private val items: List<Any?>
) : (Int) -> Any? {
    // Every item has the null content type.
    override fun invoke(index: Int): Any? {
        // The read keeps the list's bounds check, so an invalid index still throws.
        items[index]
        return null
    }
}
