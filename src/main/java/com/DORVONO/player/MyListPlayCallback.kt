/*
 * On invoke, writes a play log line for this program and looks up its channelKey in channelsByKey.
 * onPlayChannel runs only when that lookup finds a channel.
 */
package com.DORVONO.player

import android.util.Log

internal class MyListPlayCallback(
    private val item: MyListProgram,
    private val channelsByKey: Map<String, TvChannel>,
    private val onPlayChannel: (TvChannel) -> Unit
) : () -> Unit {
    override fun invoke() {                                   Log.i("DORVONO_TEST", "MY_LIST action=play eventKey=${item.key} channelKey=${item.channelKey}")
                                  channelsByKey[item.channelKey]?.let(onPlayChannel)
    }
}
