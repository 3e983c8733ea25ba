package com.DORVONO.player

/**
 * Every item gets a null content type; an out-of-range index still throws.
 */
internal class IndexedContentTypeFunction(
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Item is read only for the index check; no content type is used
        items[index]
        return null
    }
}
