/*
 * Holds a device's pairing registration; platform defaults to "android_tv" and deviceName to
 * empty.
 */
package com.DORVONO.player

data class DevicePairingRegistration(
    val installationId: String,
    val pairingCode: String,
    val pairingCodeExpiresAtMillis: Long,
    val appVersion: String,
    val platform: String = "android_tv",
    val deviceName: String = ""
)
