/*
 * Orders MyListProgram entries by ascending startMillis, so earlier programs sort first.
 */
package com.DORVONO.player

private class MyListProgramStartComparator : Comparator<MyListProgram> {
    override fun compare(a: MyListProgram, b: MyListProgram): Int = compareValues(a.startMillis, b.startMillis)
}
