/*
 * Maps a list index to the key of the recording stored there.
 */
package com.DORVONO.player

class RecordingItemKey(
    private val key: (RecordingItem) -> Any,
    private val items: List<RecordingItem>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return this.key(this.items[index])
    }
}
