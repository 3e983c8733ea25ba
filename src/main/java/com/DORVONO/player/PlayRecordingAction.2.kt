package com.DORVONO.player

/**
 * Passes the captured recording to onPlay each time it is invoked.
 */
class PlayRecordingAction(
    private val onPlay: (RecordingItem) -> Unit,
    private val item: RecordingItem,
) : () -> Unit {
    override fun invoke() {
        this.onPlay.invoke(this.item)
    }
}
