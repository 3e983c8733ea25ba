/*
 * Counterpart of SelectCategoryAction for a group, passing a bare group id string to
 * selectCategoryAndFocusChannels, so groups and categories share one selection path and one
 * focusedCategoryId.
 */
package com.DORVONO.player

import androidx.compose.runtime.MutableState

internal class SelectGroupAction(
    private val groupId: String,
    private val onSelectedCategoryChange: (String) -> Unit,
    private val focusedCategoryId: MutableState<String>,
    private val focusChannelsAfterCategory: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        selectCategoryAndFocusChannels(
            onSelectedCategoryChange,
            focusedCategoryId,
            focusChannelsAfterCategory,
            groupId
        )
    }
}
