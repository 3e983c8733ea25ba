package com.DORVONO.player

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Visibility of the tile controls. A confirm press while the controls are
 * hidden only wakes them and is reported as consumed.
 */
internal class MultiviewTvControls {
    var visible by mutableStateOf(true)
        private set

    fun hide() {
        visible = false
    }

    /**
     * Always shows the controls; returns true only for a confirm press made while hidden, so that
     * press counts as consumed.
     */
    fun interact(confirm: Boolean): Boolean {
        val wakeOnly = confirm && !visible
        visible = true
        return wakeOnly
    }
}
