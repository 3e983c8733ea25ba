package com.DORVONO.player

internal class GuideReorderItemType(
    private val items: List<TvChannel>
) : (Int) -> Any? {
    // Rows share a single, unspecified content type.
    override fun invoke(index: Int): Any? {
        // Reading the element makes an out-of-range index throw here.
        items[index]
        return null
    }
}
