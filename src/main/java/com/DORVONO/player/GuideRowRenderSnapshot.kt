/*
 * Bundles one guide row's index, channel, display labels, playing flag and program blocks.
 */
package com.DORVONO.player

/**
 * As a data class, two snapshots are equal when all seven fields are equal.
 */
internal data class GuideRowRenderSnapshot(
    val index: Int,
    val channel: TvChannel,
    val indexLabel: String,
    val channelLabel: String,
    val isPlaying: Boolean,
    val programs: List<GuideProgramRenderBlock>,
    val emptyLabel: String,
)
