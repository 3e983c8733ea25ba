/*
 * Same focus update as FocusCategoryAction, but takes a plain group id string, so groups and
 * categories share focusedCategoryId and the two mutually exclusive focus flags.
 */
package com.DORVONO.player

import androidx.compose.runtime.MutableState

internal class FocusGroupAction(
    private val groupId: String,
    private val categoryRailFocused: MutableState<Boolean>,
    private val channelListFocused: MutableState<Boolean>,
    private val focusedCategoryId: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        categoryRailFocused.value = true
        channelListFocused.value = false
        focusedCategoryId.value = groupId
    }
}
