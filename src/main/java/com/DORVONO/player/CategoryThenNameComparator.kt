/*
 * Orders categories by the supplied comparator first, and only when it reports a tie falls back to
 * exact, case-sensitive name order.
 */
package com.DORVONO.player

import kotlin.comparisons.compareValues

internal class CategoryThenNameComparator<T>(
    private val thisThenBy: java.util.Comparator<TvCategory>
) : java.util.Comparator<TvCategory> {
    override fun compare(
        a: TvCategory,
        b: TvCategory
    ): Int {
        val primary = thisThenBy.compare(a, b)
        if (primary != 0) return primary
        return compareValues(a.name, b.name)
    }
}
