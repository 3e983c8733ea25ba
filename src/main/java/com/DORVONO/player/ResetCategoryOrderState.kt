/*
 * Replaces the category order state with the list that AppPreferences.resetCategoryOrder returns.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

private suspend fun resetCategoryOrderState(context: Context, state: MutableState<List<String>>) {
    state.value = AppPreferences.resetCategoryOrder(context)
}
