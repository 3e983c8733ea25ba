/*
 * A zero-argument click handler that passes its stored recording to the onPlay callback.
 */
package com.DORVONO.player

class PlayRecordingAction(
    private val onPlay: (RecordingItem) -> Unit,
    private val item: RecordingItem
) : () -> Unit {
    override fun invoke() {
        onPlay(item)
    }
}
