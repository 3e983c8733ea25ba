/*
 * Maps a lazy-list index to its scheduled recording's key through the given key function.
 */
package com.DORVONO.player

private class ScheduledItemKeyLookup(
    private val key: (ScheduledRecording) -> Any?,
    private val items: List<ScheduledRecording>
) : (Int) -> Any? {
    /**
     * Turns a list index into that item's key; an out-of-range idx throws.
     */
    override fun invoke(idx: Int): Any? = key(items[idx])
}
