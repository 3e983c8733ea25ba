/*
 * Maps a grid index to the content type of the item stored there.
 */
package com.DORVONO.player

class MobileVodGridContentTypeLambda(
    private val contentType: (VodItem) -> Any?,
    private val items: List<VodItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
