/*
 * Pairs a category's rows with the status text produced for them.
 */
package com.DORVONO.player

internal class GuideCategoryStatusResult(
    val rows: List<TvChannel>,
    val text: String
)
