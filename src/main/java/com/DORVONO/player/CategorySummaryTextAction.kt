package com.DORVONO.player

/**
 * Human-readable label of the guide category status computed for [input].
 */
internal fun guideCategoryText(input: GuideCategoryStatusInput): String =
    countGuideCategoryStatus(input).label()
