package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun createCustomGroupAction(
    context: Context,
    name: String,
    customGroups: MutableState<Map<String, String>>
) {
    // The caller supplies only a name, and the returned map replaces the state wholesale.
    customGroups.value = AppPreferences.createCustomGroup(context, name)
}
