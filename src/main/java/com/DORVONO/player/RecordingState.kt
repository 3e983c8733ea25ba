/*
 * Volatile recording status shared across threads and components.
 */
package com.DORVONO.player

object RecordingState {
    @Volatile var isRecording: Boolean = false
    @Volatile var channelName: String = ""
    @Volatile var lastMessage: String = ""
    @Volatile var lastFilePath: String = ""
}
