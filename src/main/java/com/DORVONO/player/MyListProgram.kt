/*
 * A saved guide programme, keyed by myListProgramKey from its channel key, start and end times.
 */
package com.DORVONO.player

data class MyListProgram(
    val channelKey: String,
    val channelName: String,
    val title: String,
    val description: String = "",
    val startMillis: Long,
    val endMillis: Long,
    val addedAtMillis: Long
) {
    val key: String = myListProgramKey(channelKey, startMillis, endMillis)
}
