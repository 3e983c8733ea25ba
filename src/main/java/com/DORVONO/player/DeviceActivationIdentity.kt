/*
 * Holds an installation's ID and its activation code, with the times the code was created and
 * expires.
 */
package com.DORVONO.player

data class DeviceActivationIdentity(
    val installationId: String,
    val activationCode: String,
    val codeCreatedAtMillis: Long,
    val codeExpiresAtMillis: Long
) {
    /**
     * A blank code, or a time at or after expiry, counts as not current.
     */
    fun codeIsCurrent(nowMillis: Long = System.currentTimeMillis()): Boolean =
        activationCode.isNotBlank() && nowMillis < codeExpiresAtMillis

    fun getInstallationSuffix(): String =
        installationId.takeLast(8).uppercase()
}
