/*
 * Repeatedly reports the guide rows on screen and requests EPG for each of them, with
 * awaitGuideNavigationIdle called before every pass and a one-second delay between passes.
 */
package com.DORVONO.player

import kotlinx.coroutines.delay

internal suspend fun reportVisibleEpgRows(
    visibleChannels: List<TvChannel>,
    firstVisibleIndex: Int,
    visibleRows: Int,
    guideInput: GuideKeyInputState,
    onVisibleEpgRows: (List<TvChannel>) -> Unit,
    requestEpg: (TvChannel) -> Unit
) {
    val start = firstVisibleIndex.coerceIn(0, visibleChannels.lastIndex)
    // end is capped at the list size: start 8 with 5 visible rows and 10 channels gives rows 8 and
    // 9.
    val end = (start + visibleRows).coerceAtMost(visibleChannels.size)
    val rows = visibleChannels.subList(start, end)

    awaitGuideNavigationIdle(guideInput, 120L)

    while (true) {
        onVisibleEpgRows(rows)

        for (i in rows.indices) {
            requestEpg(rows[i])
        }

        delay(1_000L)
        awaitGuideNavigationIdle(guideInput, 120L)
    }
}
