/*
 * Sorts by the given comparator and breaks its ties by comparing channel names case-sensitively.
 */
package com.DORVONO.player

import kotlin.comparisons.compareValues

internal class GuideReorderThenByComparator(
    private val primary: Comparator<TvChannel>
) : Comparator<TvChannel> {
    override fun compare(a: TvChannel, b: TvChannel): Int {
        val first = primary.compare(a, b)
        return if (first != 0) first else compareValues(a.name, b.name)
    }
}
