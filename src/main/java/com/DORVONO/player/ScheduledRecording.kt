package com.DORVONO.player

/**
 * Times are DORVONOClock milliseconds; list() only returns items whose end is after the start.
 */
data class ScheduledRecording(
    val id: String,
    val channelName: String,
    val programTitle: String,
    val streamUrl: String,
    val startMillis: Long,
    val endMillis: Long
)
