/*
 * Orders channels by name without regard to letter case, by comparing lowercased names.
 */
package com.DORVONO.player

import kotlin.comparisons.compareValues

internal class GuideReorderNameComparator : Comparator<TvChannel> {
    override fun compare(a: TvChannel, b: TvChannel): Int = compareValues(a.name.lowercase(), b.name.lowercase())
}
