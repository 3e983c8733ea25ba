/*
 * Holds a pairing poll result; the session token and account label may be null.
 */
package com.DORVONO.player

data class DevicePairingStatus(
    val state: String,
    val deviceSessionToken: String?,
    val accountLabel: String?
)
