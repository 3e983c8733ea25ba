package com.DORVONO.player

/** Uses [thisBy] first and breaks ties by the case-sensitive name. */
public final class ChannelNameThenBy(
    private val thisBy: Comparator<in TvChannel>
) : Comparator<TvChannel> {
    override fun compare(a: TvChannel, b: TvChannel): Int {
        val previousResult = thisBy.compare(a, b)
        // Ties go to case-sensitive code-point order, so uppercase "Sport" precedes "sport".
        return if (previousResult != 0) previousResult else compareValues(a.name, b.name)
    }
}
