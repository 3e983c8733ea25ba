/*
 * Click handler that plays a list starting from a fixed position.
 */
package com.DORVONO.player

internal class SearchPlayClick(
    private val onPlay: (List<TvChannel>, Int) -> Unit,
    private val results: List<TvChannel>,
    private val index: Int
) : () -> Unit {
    /**
     * The index is passed through unchecked.
     */
    override fun invoke() {
        onPlay(results, index)
    }
}
