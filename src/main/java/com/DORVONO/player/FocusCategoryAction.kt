/*
 * Moves focus tracking to the category rail: sets its flag, clears channel-list focus and records
 * this category's id as the focused one.
 */
package com.DORVONO.player

import androidx.compose.runtime.MutableState

internal class FocusCategoryAction(
    private val category: TvCategory,
    private val categoryRailFocused: MutableState<Boolean>,
    private val channelListFocused: MutableState<Boolean>,
    private val focusedCategoryId: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        categoryRailFocused.value = true
        channelListFocused.value = false
        focusedCategoryId.value = category.id
    }
}
