/*
 * Click handler that plays one fixed episode.
 */
package com.DORVONO.player

internal class SeriesEpisodePlayClick(
    private val onPlay: (SeriesEpisode) -> Unit,
    private val episode: SeriesEpisode
) : () -> Unit {
    /**
     * Runs onPlay with the episode given when the handler was built.
     */
    override fun invoke() {
        onPlay(episode)
    }
}
