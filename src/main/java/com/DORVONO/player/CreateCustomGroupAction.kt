/*
 * Creates a named custom group through AppPreferences; the private class and the top-level
 * function both store the returned map in Compose state.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

private class CreateCustomGroupAction(
    private val context: Context,
    private val name: String,
    private val customGroups: MutableState<Map<String, String>>
) {
    suspend operator fun invoke() {
        customGroups.value = AppPreferences.createCustomGroup(context, name)
    }
}

suspend fun createCustomGroupAction(
    context: Context,
    name: String,
    customGroups: MutableState<Map<String, String>>
) {
    customGroups.value = AppPreferences.createCustomGroup(context, name)
}
