/*
 * Resets the saved category order and publishes the order that preferences return to Compose
 * state.
 */
package com.DORVONO.player

import android.content.Context

import androidx.compose.runtime.MutableState

internal suspend fun resetCategoryOrder(context: Context, categoryOrder: MutableState<List<String>>) { categoryOrder.value = AppPreferences.resetCategoryOrder(context) }
