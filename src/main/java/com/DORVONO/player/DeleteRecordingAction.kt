/*
 * Deletes the recording's file and swallows any exception, then increments the refresh counter, so
 * the list recomposes even when the deletion failed.
 */
package com.DORVONO.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import java.io.File

class DeleteRecordingAction(
    private val rowScope: RowScope,
    private val item: RecordingItem,
    private val refresh: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        runCatching { File(item.filePath).delete() }
        refresh.value += 1
    }
}
