/*
 * Immutable player preferences with defaults; change one by copying, and guideTimeZoneId holds a
 * time-zone ID string.
 */
package com.DORVONO.player

data class PlayerSettings(
    val captionsEnabled: Boolean = true,
    val zoomToFill: Boolean = true,
    val autoEnterPip: Boolean = false,
    val bufferSeconds: Int = 10,                // seconds
    val rememberLastChannel: Boolean = true,
    val miniPlayerZoom: Boolean = true,
    val guideTimeZoneId: String = "America/Chicago"
)
