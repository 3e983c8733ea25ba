/*
 * Builds the recordings list from the non-empty files in the DORVONO folder of the app's external
 * Movies directory, newest first, marking a file unfinished only while RecordingState says it is
 * the one being written.
 */
package com.DORVONO.player

import android.content.Context
import android.os.Environment
import java.io.File

object RecordingRepository {
    fun list(context: Context): List<RecordingItem> {
        val base = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)
        val folder = File(base, "DORVONO")
        if (!folder.exists()) return emptyList()

        return (folder.listFiles() ?: emptyArray())
            .filter { it.isFile && it.length() > 0L }
            .sortedByDescending { it.lastModified() }
            .map { file ->
                val cleanName = file.nameWithoutExtension
                    .substringBeforeLast('_')
                    .replace('_', ' ')

                RecordingItem(
                    id = file.absolutePath,
                    channelName = cleanName,
                    filePath = file.absolutePath,
                    startedAtMillis = file.lastModified(),
                    completed = file.absolutePath != RecordingState.lastFilePath || !RecordingState.isRecording,
                    error = ""
                )
            }
    }
}
