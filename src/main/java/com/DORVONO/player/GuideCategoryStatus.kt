package com.DORVONO.player

/** Counts the rows of a category that have usable programmes and those known to be empty or stale. */
internal fun countGuideCategoryStatus(input: GuideCategoryStatusInput): GuideCategoryCounts {
    var ready = 0
    var empty = 0
    for (rowChannel in input.rows) {
        // An assigned row is checked for readiness against the channel it is assigned to.
        val providerChannel = input.assignments[rowChannel.key]?.let(input.channelsByKey::get) ?: rowChannel
        if (input.snapshots[providerChannel.providerId]?.hasUsable(providerChannel.key, input.now) == true) {
            ready++
        }
        // A hot state other than LOADING wins; otherwise use the outcome recorded under the row's provider.
        val hotState = input.hotStates[rowChannel.key].takeUnless { it == GuideFetchState.LOADING }
        val providerState = hotState
            ?: input.outcomes[rowChannel.providerId]?.state(rowChannel.key)
        // Emptiness uses the row's own provider and key, not the assigned channel, so an assigned
        // row can be ready and empty at once.
        val providerUsable = input.snapshots[rowChannel.providerId]?.hasUsable(rowChannel.key, input.now) == true
        if (!providerUsable &&
            (providerState == GuideFetchState.EMPTY || providerState == GuideFetchState.STALE)
        ) empty++
    }
    // Rows counted neither ready nor empty show up as pending.
    return GuideCategoryCounts(ready, empty, input.rows.size)
}
