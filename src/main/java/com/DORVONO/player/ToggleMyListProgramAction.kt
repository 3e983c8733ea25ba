/*
 * Toggles a program in the my-list through AppPreferences, puts the returned list into state, then
 * logs the outcome.
 */
package com.DORVONO.player

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState

suspend fun toggleMyListProgramAction(
    context: Context,
    program: MyListProgram,
    myListPrograms: MutableState<List<MyListProgram>>
) {
    val updated = AppPreferences.toggleMyListProgram(context, program)
    myListPrograms.value = updated
    // If the key is present after the toggle, it was added.
    val action = if (updated.any { it.key == program.key }) "add" else "remove"
    Log.i("DORVONO_TEST", "MY_LIST action=$action eventKey=${program.key} count=${updated.size}")
}
