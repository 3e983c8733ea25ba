package com.DORVONO.player

/**
 * Identity of a category's row list: equality compares the list reference, never its contents.
 */
internal class GuideCategoryRowsIdentity(
    private val rows: List<TvChannel>
) {
    override fun equals(other: Any?): Boolean =
        other is GuideCategoryRowsIdentity && rows === other.rows

    /**
     * Must agree with equals: hashes the list reference, so equal-content lists still hash apart.
     */
    override fun hashCode(): Int = System.identityHashCode(rows)
}
