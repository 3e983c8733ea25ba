/*
 * Registers this device for pairing and returns the resulting pairing session.
 */
package com.DORVONO.player

internal class PairingRegistration(
    private val baseUrl: String,
    private val registration: DevicePairingRegistration,
) {
    fun invoke(): DevicePairingSession = DvLicensingApi.registerPairing(baseUrl, registration)
}
