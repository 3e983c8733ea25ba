/*
 * Saves the parental PIN encrypted, or clears it.
 */
package com.DORVONO.player

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setParentalPin(pin: String) {
    // A blank or whitespace-only PIN removes the stored value.
    if (pin.isBlank()) {
        remove(AppPreferences.PARENTAL_PIN)
    } else {
        set(AppPreferences.PARENTAL_PIN, CredentialEncryption.encrypt(pin))
    }
}
