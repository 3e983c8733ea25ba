package com.DORVONO.player

private class SearchItemsIndexedContentType(
    private val items: List<TvChannel>
) : (Int) -> Any? {
    // Items have no content type; the lookup still checks the index.
    override fun invoke(index: Int): Any? {
        // Null for every index puts all rows under one shared content type.
        items[index]
        return null
    }
}
