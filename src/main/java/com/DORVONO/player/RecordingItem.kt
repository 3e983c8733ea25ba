/*
 * One recording's channel, output file, start time and outcome; error defaults to empty.
 */
package com.DORVONO.player

data class RecordingItem(
    val id: String,
    val channelName: String,
    val filePath: String,
    val startedAtMillis: Long,
    val completed: Boolean,
    val error: String = "",
)
