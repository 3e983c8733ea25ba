/*
 * Maps a list index to the content type of the recording at that position.
 */
package com.DORVONO.player

class RecordingItemContentType(
    private val contentType: (RecordingItem) -> Any?,
    private val items: List<RecordingItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return this.contentType(this.items[index])
    }
}
