/*
 * Makes random installation IDs and pairing codes. Each code is eight symbols from a 32-character
 * alphabet without I, O, 0 or 1, printed as two groups of four.
 */
package com.DORVONO.player

import java.security.SecureRandom
import java.util.UUID

object DeviceActivationCodes {
    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    private val secureRandom = SecureRandom()

    const val CODE_LIFETIME_MILLIS = 30L * 60L * 1_000L

    fun newInstallationId(): String = UUID.randomUUID().toString()

    fun newPairingCode(): String {
        val builder = StringBuilder(8)
        repeat(8) {
            // With 32 symbols, each position carries 5 bits, so a code carries 40 bits.
            builder.append(ALPHABET[secureRandom.nextInt(ALPHABET.length)])
        }
        val raw = builder.toString()
        return "${raw.substring(0, 4)}-${raw.substring(4)}"
    }
}
