package com.DORVONO.player

/**
 * Go Live returns to the ordinary relay only while the locally buffered
 * playlist is playing, the relay is healthy and no handoff is pending.
 */
internal object LocalGoLivePolicy {
    /**
     * Only selection 3 qualifies; every other selection value returns false.
     */
    fun shouldReturnToRelay(
        selection: Int,
        bufferedPlaylistPlaying: Boolean,
        relayHealthy: Boolean,
        handoffPending: Boolean,
    ): Boolean =
        selection == 3 && bufferedPlaylistPlaying && relayHealthy && !handoffPending
}
