/*
 * Records the installation ID, activation code and code creation time together in one preferences
 * edit.
 */
package com.DORVONO.player

import androidx.datastore.preferences.core.MutablePreferences

private suspend fun writeDeviceActivation(
    prefs: MutablePreferences,
    installationId: String,
    code: String,
    createdAt: Long
) {
    prefs[AppPreferences.INSTALLATION_ID] = installationId
    prefs[AppPreferences.ACTIVATION_CODE] = code
    // createdAt is stored exactly as given, with no unit conversion here.
    prefs[AppPreferences.ACTIVATION_CODE_CREATED] = createdAt
}
