/*
 * Checks pairing status once with the session's polling token, so registration must happen first.
 */
package com.DORVONO.player

internal class PairingStatusPoll(
    private val baseUrl: String,
    private val activeSession: DevicePairingSession,
) {
    fun invoke(): DevicePairingStatus = DvLicensingApi.pairingStatus(baseUrl, activeSession.pollingToken)
}
