/*
 * Passes orderedIds to AppPreferences.saveCategoryOrder and stores the returned list in Compose
 * state.
 */
package com.DORVONO.player

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun saveCategoryOrder(context: Context, orderedIds: List<String>, categoryOrder: MutableState<List<String>>) {
	categoryOrder.value = AppPreferences.saveCategoryOrder(context, orderedIds)
}
