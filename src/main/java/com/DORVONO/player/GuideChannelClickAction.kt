/*
 * Click handler for one guide row. It first reports the channel as focused, then asks to play the
 * visible list starting at that row's index.
 */
package com.DORVONO.player

internal class GuideChannelClickAction(
    private val onFocusedChannelChange: (TvChannel) -> Unit,
    private val channel: TvChannel,
    private val onPlayLive: (List<TvChannel>, Int) -> Unit,
    private val visibleChannels: List<TvChannel>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onFocusedChannelChange(channel)
        onPlayLive(visibleChannels, index)
    }
}
