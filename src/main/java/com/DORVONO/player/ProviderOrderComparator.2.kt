package com.DORVONO.player

import kotlin.comparisons.compareValues

/**
 * Sorts ascending by order. Ties return 0, so a stable sort keeps input order.
 */
class ProviderOrderComparator : Comparator<ProviderConfig> {
    override fun compare(a: ProviderConfig, b: ProviderConfig): Int {
        return compareValues(a.order, b.order)
    }
}
