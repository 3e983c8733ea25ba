/*
 * Layout of one programme block in a guide row, with its start and width given as fractions.
 */
package com.DORVONO.player

internal data class GuideProgramRenderBlock(
    val startFraction: Float,
    val widthFraction: Float,
    val title: String,
    val isCurrent: Boolean
)
