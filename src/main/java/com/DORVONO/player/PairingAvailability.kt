/*
 * Returns the device's activation code only while pairing can go ahead: the backend is configured,
 * the device is unlinked, the code matches the registered code and is current, and the session has
 * an id, a polling token and time left. Otherwise it returns null.
 */
package com.DORVONO.player

fun registeredPairingCode(
    backendConfigured: Boolean,
    deviceLinked: Boolean,
    identity: DeviceActivationIdentity?,
    registeredCode: String?,
    session: DevicePairingSession?,
    nowMillis: Long
): String? {
    val code = identity?.activationCode
    return code.takeIf {
        backendConfigured &&
            !deviceLinked &&
            identity != null &&
            !it.isNullOrBlank() &&
            it == registeredCode &&
            identity.codeIsCurrent(nowMillis) &&
            session != null &&
            session.pairingSessionId.isNotBlank() &&
            session.pollingToken.isNotBlank() &&
            nowMillis < session.expiresAtMillis
    }
}
