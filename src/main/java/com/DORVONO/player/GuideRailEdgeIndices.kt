/*
 * Computes the rail row indices of the first focusable row, the All row and the last populated
 * row, based on which optional headers are shown.
 */
package com.DORVONO.player

internal object GuideRailEdgeIndices {
    data class Result(val firstRow: Int, val allRow: Int, val lastRow: Int)

    fun resolve(
        providerCount: Int,
        favoritesVisible: Boolean,
        customHeaderVisible: Boolean,
        visibleCustomCount: Int,
        lastPopulatedProviderIndex: Int,
    ): Result {
        val multiProvider = providerCount >= 2
        /**
         * For example, 3 providers give All row 6 and first row 1, while a single provider makes
         * All row 1 and also the first row.
         */
        val allRow = (if (multiProvider) providerCount + 2 else 0) + 1
        val firstRow = if (multiProvider) 1 else allRow
        var row = allRow + 1
        if (favoritesVisible) row++
        if (customHeaderVisible) row++
        val lastRow = when {
            lastPopulatedProviderIndex >= 0 ->
                row + (if (customHeaderVisible) visibleCustomCount else 0) + 1 + lastPopulatedProviderIndex
            customHeaderVisible && visibleCustomCount > 0 ->
                row + visibleCustomCount - 1
            favoritesVisible -> allRow + 1
            else -> allRow
        }
        return Result(firstRow, allRow, lastRow)
    }
}
