package com.DORVONO.player

/** Uses [thisBy] first and breaks ties by the case-sensitive name. */
public final class CategoryNameThenBy(
    private val thisBy: Comparator<in TvCategory>
) : Comparator<TvCategory> {
    override fun compare(a: TvCategory, b: TvCategory): Int {
        val previousResult = thisBy.compare(a, b)
        // Ties go to case-sensitive code-point order, so "News" sorts before "news" because 'N' <
        // 'n'.
        return if (previousResult != 0) previousResult else compareValues(a.name, b.name)
    }
}
