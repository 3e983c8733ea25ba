/*
 * Guide fetch outcomes with display labels; GuideOutcomeIndex stores their ordinals, so order
 * matters.
 */
package com.DORVONO.player

internal enum class GuideFetchState(val label: String) {
    LOADING("Loading guide…"),
    READY("No programme in this time window"),
    EMPTY("No programme data"),
    STALE("Provider guide is out of date"),
    FAILED("Guide request failed")
}
