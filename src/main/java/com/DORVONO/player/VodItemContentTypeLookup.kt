package com.DORVONO.player

/** Maps a grid index to the content type of the VOD item at that index. */
internal class VodItemContentTypeLookup(
    private val contentType: (VodItem) -> Any?,
    private val items: List<VodItem>,
) : (Int) -> Any? {
    /**
     * Items of the same type can reuse each other's layouts.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
