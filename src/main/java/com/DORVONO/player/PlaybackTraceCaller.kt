/*
 * Value type grouping an id, scope, session number, optional key and actor.
 */
package com.DORVONO.player

data class PlaybackTraceCaller(
    val id: Long,
    val scope: String,
    val session: Long,
    val key: String?,
    val actor: String
)
