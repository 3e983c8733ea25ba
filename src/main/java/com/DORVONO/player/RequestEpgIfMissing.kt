package com.DORVONO.player

// Only the first rows of the results fetch their guide when it is not loaded yet
internal suspend fun requestEpgIfMissing(
    index: Int,
    programsFor: (TvChannel) -> List<EpgProgram>,
    channel: TvChannel,
    requestEpg: (TvChannel) -> Unit,
) {
    // Indices 0 through 11 qualify; programsFor is skipped for later rows.
    if (index < 12 && programsFor(channel).isEmpty()) {
        requestEpg(channel)
    }
}
