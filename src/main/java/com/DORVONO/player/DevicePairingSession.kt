/*
 * Holds a pairing session's id, polling token and expiry time in milliseconds.
 */
package com.DORVONO.player

data class DevicePairingSession(
    val pairingSessionId: String,
    val pollingToken: String,
    val expiresAtMillis: Long
)
