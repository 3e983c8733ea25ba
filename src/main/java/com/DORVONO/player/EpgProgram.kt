/*
 * Plain record of one guide entry for a channel, with its start and end times in milliseconds.
 */
package com.DORVONO.player

data class EpgProgram(
    val channelKey: String,
    val title: String,
    val description: String = "",
    val startMillis: Long,
    val endMillis: Long,
)
