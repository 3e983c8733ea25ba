/*
 * Holds a category as an id paired with its display name.
 */
package com.DORVONO.player

data class TvCategory(
    val id: String,
    val name: String
)
