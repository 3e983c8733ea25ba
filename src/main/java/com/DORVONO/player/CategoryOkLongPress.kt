/*
 * Marks a category OK press as long once it has been held for LIVE_TV_CATEGORY_OK_LONG_PRESS_MS.
 */
package com.DORVONO.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun confirmCategoryOkLongPress(
    token: Long,
    categoryOkDown: MutableState<Boolean>,
    categoryOkPressToken: MutableState<Long>,
    categoryRailFocused: MutableState<Boolean>,
    categorySettingsOpen: MutableState<Boolean>,
    categoryOkLongHandled: MutableState<Boolean>,
) {
    delay(LIVE_TV_CATEGORY_OK_LONG_PRESS_MS)
    // The token match rejects a wait whose press was released or replaced meanwhile; the rail must
    // still be focused and settings closed.
    if (categoryOkDown.value && categoryOkPressToken.value == token && categoryRailFocused.value && !categorySettingsOpen.value) {
        categoryOkLongHandled.value = true
    }
}
