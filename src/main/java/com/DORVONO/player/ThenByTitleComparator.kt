/*
 * Orders MyListProgram values with a wrapped comparator.
 */
package com.DORVONO.player

import kotlin.comparisons.compareValues

class ThenByTitleComparator(
    private val comparator: Comparator<MyListProgram>
) : Comparator<MyListProgram> {
    override fun compare(left: MyListProgram, right: MyListProgram): Int {
        val result = comparator.compare(left, right)
        // Title is compared only when the wrapped comparator reports equality, breaking ties
        // deterministically.
        return if (result != 0) result else compareValues(left.title, right.title)
    }
}
