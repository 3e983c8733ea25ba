/*
 * Holds a video catalog category as an id and display name.
 */
package com.DORVONO.player

data class VodCategory(
    val id: String,
    val name: String
)
