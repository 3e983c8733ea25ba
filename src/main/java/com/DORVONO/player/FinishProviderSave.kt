/*
 * Saves a provider through storage, then hands null to the editing and add-type setters.
 */
package com.DORVONO.player

import android.content.Context

import androidx.compose.runtime.MutableState

suspend fun finishProviderSave(
    context: Context,
    candidate: ProviderConfig,
    onSaved: (ProviderConfig) -> Unit,
    editing: MutableState<ProviderConfig?>,
    addType: MutableState<ProviderType?>,
) {
    val saved = ProviderStorage.saveProvider(context, candidate)
    // onSaved receives the value that storage returns, not the candidate.
    onSaved(saved)
    setProviderEditing(editing, null)
    setProviderAddType(addType, null)
}
