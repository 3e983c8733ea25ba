/*
 * Orders categories by name without regard to case, comparing their lowercased names with
 * compareValues.
 */
package com.DORVONO.player

import kotlin.comparisons.compareValues

internal class CategoryNameComparator<T> : java.util.Comparator<TvCategory> {
    override fun compare(
        a: TvCategory,
        b: TvCategory
    ): Int = compareValues(a.name.lowercase(), b.name.lowercase())
}
