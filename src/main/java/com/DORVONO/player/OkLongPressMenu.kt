/*
 * Waits out the long-press time after OK goes down. If the key is still held and the quick menu is
 * closed, it opens the menu on its main page and hides the recent strip, mini guide and program
 * details.
 */
package com.DORVONO.player

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun okLongPressMenu(
    longPressMs: Long,
    okDownAt: MutableState<Long>,
    showQuickMenu: MutableState<Boolean>,
    okLongHandled: MutableState<Boolean>,
    recentStripVisible: MutableState<Boolean>,
    miniGuideMode: MutableState<Boolean>,
    showProgramDetails: MutableState<Boolean>,
    menuPage: MutableState<PlayerMenuPage>,
    showInfo: MutableState<Boolean>,
) {
    delay(longPressMs)
    // An okDownAt of 0 means the key has already been released. The open-menu check also stops a
    // second trigger while the menu is showing.
    if (okDownAt.value != 0L && !showQuickMenu.value) {
        // Marks this press as consumed by the long-press.
        okLongHandled.value = true
        recentStripVisible.value = false
        miniGuideMode.value = false
        showProgramDetails.value = false
        menuPage.value = PlayerMenuPage.MAIN
        showQuickMenu.value = true
        showInfo.value = true
    }
}
