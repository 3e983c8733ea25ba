package com.DORVONO.player

private class SearchItemContentType(
    private val items: List<TvChannel>,
) : (Int) -> Any? {
    // Every search result shares the same (unset) content type
    override fun invoke(index: Int): Any? {
        // Out-of-range indices still throw here, although the result is null.
        items[index]
        return null
    }
}
