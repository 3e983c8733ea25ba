/*
 * Orders programs by start time in milliseconds, earliest first, with equal start times comparing
 * as equal.
 */
package com.DORVONO.player

import java.util.Comparator

import kotlin.comparisons.compareValues

class AppPreferencesToggleMyListProgramStartComparator : Comparator<MyListProgram> {
    override fun compare(first: MyListProgram, second: MyListProgram): Int =
        compareValues(first.startMillis, second.startMillis)
}
