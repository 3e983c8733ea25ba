/*
 * Orders categories by name ignoring case, so "news" equals "News".
 */
package com.DORVONO.player

public final class CategoryNameOrder : Comparator<TvCategory> {
    override fun compare(a: TvCategory, b: TvCategory): Int = compareValues(a.name.lowercase(), b.name.lowercase())
}
