/*
 * Provider account details; every field but status is nullable and defaults to null.
 */
package com.DORVONO.player

data class ProviderAccountInfo(
    val status: String = "",
    val expiresAtMillis: Long? = null,
    val activeConnections: Int? = null,
    val maxConnections: Int? = null,
    val isTrial: Boolean? = null
)
