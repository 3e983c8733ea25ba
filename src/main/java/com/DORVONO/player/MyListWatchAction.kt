/*
 * Click handler that plays the item's channel through onPlayChannel, and does nothing when
 * channelsByKey has no entry for channelKey.
 */
package com.DORVONO.player

internal class MyListWatchAction(
    private val channelsByKey: Map<String, com.DORVONO.player.TvChannel>,
    private val item: com.DORVONO.player.MyListProgram,
    private val onPlayChannel: (com.DORVONO.player.TvChannel) -> Unit,
) : Function0<Unit> {

    override fun invoke() {
        channelsByKey[item.channelKey]?.let { channel -> onPlayChannel(channel) }
    }
}
