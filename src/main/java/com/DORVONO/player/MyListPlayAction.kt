/*
 * Logs a play request for a My List program, then plays the channel that channelsByKey holds for
 * its channelKey. If no channel matches, the request is only logged.
 */
package com.DORVONO.player

import android.util.Log

internal class MyListPlayAction(
    private val item: MyListProgram,
    private val channelsByKey: Map<String, TvChannel>,
    private val onPlayChannel: (TvChannel) -> Unit
) : () -> Unit {
    override fun invoke() {                                   Log.i("DORVONO_TEST", "MY_LIST action=play eventKey=${item.key} channelKey=${item.channelKey}")
                                  channelsByKey[item.channelKey]?.let(onPlayChannel)
    }
}
