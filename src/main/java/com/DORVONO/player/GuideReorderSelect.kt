/*
 * On click, selects the row and toggles moving mode: a row that is already moving is dropped,
 * otherwise this row's key becomes the moving key.
 */
package com.DORVONO.player

import androidx.compose.runtime.MutableState

internal class GuideReorderSelect(
    private val item: TvChannel,
    private val isMoving: Boolean,
    private val selectedKey: MutableState<String?>,
    private val movingKey: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        selectedKey.value = item.key
        movingKey.value = if (isMoving) null else item.key
    }
}
