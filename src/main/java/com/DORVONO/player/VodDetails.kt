/*
 * Holds optional descriptive metadata for a title, with every field defaulting to empty.
 */
package com.DORVONO.player

data class VodDetails(
    val description: String = "",
    val cast: String = "",
    val director: String = "",
    val genre: String = "",
    val releaseDate: String = "",
    val rating: String = "",
    val duration: String = "",
    val coverUrl: String = "",
)
