/*
 * One episode's id, name, season and episode numbers and stream URL; extension defaults to mp4.
 */
package com.DORVONO.player

data class SeriesEpisode(
    val id: String,
    val name: String,
    val season: Int,
    val episode: Int,
    val streamUrl: String,
    val extension: String = "mp4"
)
