/*
 * Holds a playlist's categories and channels, plus the EPG URL from its header.
 */
package com.DORVONO.player

data class M3uLoadResult(
    val categories: List<TvCategory>,
    val channels: List<TvChannel>,
    val discoveredEpgUrl: String = ""
)
