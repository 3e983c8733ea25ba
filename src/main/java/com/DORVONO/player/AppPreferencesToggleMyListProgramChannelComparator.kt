/*
 * Orders programs by the supplied comparator and uses channel name only to break its ties, so
 * programs it ranks equal still get a set order.
 */
package com.DORVONO.player

import java.util.Comparator

import kotlin.comparisons.compareValues

class AppPreferencesToggleMyListProgramChannelComparator(
    private val primary: Comparator<MyListProgram>,
) : Comparator<MyListProgram> {
    override fun compare(first: MyListProgram, second: MyListProgram): Int =
        primary.compare(first, second).takeIf { it != 0 } ?: compareValues(first.channelName, second.channelName)
}
