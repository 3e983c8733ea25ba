/*
 * Pairs the time a guide fetch was checked with its outcome.
 */
package com.DORVONO.player

internal data class GuideFetchRecord(
    val checkedAt: Long,
    val state: GuideFetchState
)
