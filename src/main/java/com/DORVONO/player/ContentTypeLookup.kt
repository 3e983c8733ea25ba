/*
 * Maps a list index to the content type of the recording at that index.
 */
package com.DORVONO.player

internal class ContentTypeLookup(
    private val contentType: (ScheduledRecording) -> Any?,
    private val items: List<ScheduledRecording>
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
