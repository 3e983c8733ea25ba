/*
 * Stores a result list and a position, then passes both to the play callback when invoked.
 */
package com.DORVONO.player

private class SearchPlayAction(
    private val onPlay: (List<TvChannel>, Int) -> Unit,
    private val results: List<TvChannel>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onPlay(results, index)
    }
}
