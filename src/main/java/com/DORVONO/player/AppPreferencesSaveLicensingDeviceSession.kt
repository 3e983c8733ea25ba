/*
 * Stores the encrypted device token in a preferences edit and keeps the account label only when it
 * has visible text.
 */
package com.DORVONO.player

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveLicensingDeviceSession(
    encrypted: String,
    accountLabel: String?,
) {
    set(AppPreferences.LICENSING_DEVICE_TOKEN, encrypted)
    // A null, empty or whitespace-only label removes any stored label, so an earlier account's
    // label is not left behind.
    if (accountLabel?.isNotBlank() == true) {
        set(AppPreferences.LICENSING_ACCOUNT_LABEL, accountLabel)
    } else {
        remove(AppPreferences.LICENSING_ACCOUNT_LABEL)
    }
}
