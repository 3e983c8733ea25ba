package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun deleteCustomGroupAction(
    context: Context,
    groupId: String,
    customGroups: MutableState<Map<String, String>>,
    customGroupMembers: MutableState<Map<String, List<String>>>
) {
    // Groups and members come from one call, so both states update from the same result.
    val result = AppPreferences.deleteCustomGroup(context, groupId)
    customGroups.value = result.first
    customGroupMembers.value = result.second
}
