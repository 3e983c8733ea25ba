/*
 * Marks a My List program as the focused one by setting focused to it. It then logs its event key
 * and whether channelsByKey holds a channel for its channelKey.
 */
package com.DORVONO.player

import android.util.Log
import androidx.compose.runtime.MutableState

internal class MyListFocusAction(
    private val item: MyListProgram,
    private val channelsByKey: Map<String, TvChannel>,
    private val focused: MutableState<MyListProgram?>
) : () -> Unit {
    override fun invoke() {                            focused.value = item
                            Log.i("DORVONO_TEST", "MY_LIST_ITEM_FOCUS eventKey=${item.key} channelAvailable=${channelsByKey[item.channelKey] != null}")
    }
}
