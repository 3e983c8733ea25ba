package com.DORVONO.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState

import java.io.File

class DeleteRecordingAction(
    private val rowScope: RowScope,
    private val item: RecordingItem,
    private val refresh: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // Delete failures are swallowed, and the refresh counter still rises by one.
        runCatching { File(this.item.filePath).delete() }
        setRecordingsRefresh(this.refresh, 1 + recordingsRefresh(this.refresh))
    }
}
