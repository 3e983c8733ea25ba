/*
 * Holds the channel list, the selected index and an optional URL and title override.
 */
package com.DORVONO.player

internal data class LivePlaybackRequest(
    val channels: List<TvChannel>,
    val index: Int,
    val overrideUrl: String? = null,
    val overrideTitle: String? = null
)
