/*
 * Orders providers ascending by their order value, and equal values compare as zero.
 */
package com.DORVONO.player

import java.util.Comparator

class ProviderOrderComparator : Comparator<ProviderConfig> {
    override fun compare(o1: ProviderConfig, o2: ProviderConfig): Int = compareValues(o1.order, o2.order)
}
