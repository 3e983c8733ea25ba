/*
 * Deferred onPlay call whose channel list and start index are fixed at construction.
 */
package com.DORVONO.player

internal class PlayChannelAction(
    private val onPlay: (List<TvChannel>, Int) -> Unit,
    private val visibleChannels: List<TvChannel>,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        onPlay(visibleChannels, index)
    }
}
