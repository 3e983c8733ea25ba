package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun renameCustomGroupAction(
    context: Context,
    groupId: String,
    name: String,
    customGroups: MutableState<Map<String, String>>
) {
    // The renamed map comes back whole, so the state never holds a half-applied edit.
    customGroups.value = AppPreferences.renameCustomGroup(context, groupId, name)
}
