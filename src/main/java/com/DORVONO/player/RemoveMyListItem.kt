/*
 * Removes a program from My List by its key and publishes the list that preferences return.
 */
package com.DORVONO.player

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState

internal suspend fun removeMyListItem(context: Context, item: MyListProgram, myListPrograms: MutableState<List<MyListProgram>>) {
    myListPrograms.value = AppPreferences.removeMyListProgram(context, item.key)
    // The count logged is the size of the list just published.
    Log.i("DORVONO_TEST", "MY_LIST action=remove eventKey=${item.key} count=${myListPrograms.value.size}")
}
