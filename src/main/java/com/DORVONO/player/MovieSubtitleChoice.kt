/*
 * One track within a Media3 track group, with its label and selection flag.
 */
package com.DORVONO.player

import androidx.media3.common.Tracks

data class MovieSubtitleChoice(
    val group: Tracks.Group,
    val index: Int,
    val label: String,
    val selected: Boolean
)
