/*
 * Click handler that logs a remove request with the item's event and channel keys, then passes the
 * item to onRemove.
 */
package com.DORVONO.player

import android.util.Log

internal class MyListRemoveAction(
    private val item: MyListProgram,
    private val onRemove: (MyListProgram) -> Unit
) : () -> Unit {
    override fun invoke() {                                         Log.i("DORVONO_TEST", "MY_LIST action=remove_request eventKey=${item.key} channelKey=${item.channelKey}")
                                         onRemove(item)
    }
}
