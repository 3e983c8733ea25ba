/*
 * Holds a category's ready, empty and total row counts and renders them as a label.
 */
package com.DORVONO.player

internal data class GuideCategoryCounts(
    val ready: Int,
    val empty: Int,
    val total: Int
) {
    /**
     * Clamped at zero because one row can be counted as both ready and empty.
     */
    val pending: Int get() = (total - ready - empty).coerceAtLeast(0)

    fun label(): String = "$ready/$total programmes • $empty empty • $pending pending"
}
