/*
 * Holds the outcome of merging recovered favorite keys into stored ones.
 */
package com.DORVONO.player

data class FavoriteRecovery(
    val favorites: List<String>,
    val order: List<String>,
    val added: List<String>,
    val deferred: List<String>,
)
