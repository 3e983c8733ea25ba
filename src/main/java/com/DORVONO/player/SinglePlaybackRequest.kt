/*
 * One playback request with a title, a URL, a live flag and a resume key that defaults to empty.
 */
package com.DORVONO.player

data class SinglePlaybackRequest(
    val title: String,
    val url: String,
    val isLive: Boolean = false,
    val resumeKey: String = ""
)
