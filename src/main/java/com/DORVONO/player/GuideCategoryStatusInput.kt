package com.DORVONO.player

/** Inputs for counting the guide status of a category's rows. */
internal class GuideCategoryStatusInput(
    val rows: List<TvChannel>,
    val snapshots: Map<String, GuideSnapshot>,
    val outcomes: Map<String, GuideOutcomeIndex>,
    val hotStates: Map<String, GuideFetchState>,
    val assignments: Map<String, String>,
    val channelsByKey: Map<String, TvChannel>,
    val now: Long
)
