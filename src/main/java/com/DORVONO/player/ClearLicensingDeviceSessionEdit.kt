/*
 * Deletes the stored device token, account label and entitlement together within one preferences
 * edit.
 */
package com.DORVONO.player

import androidx.datastore.preferences.core.MutablePreferences

internal class ClearLicensingDeviceSessionEdit {
    suspend fun invoke(p: MutablePreferences) {
        p.remove(AppPreferences.LICENSING_DEVICE_TOKEN)
        p.remove(AppPreferences.LICENSING_ACCOUNT_LABEL)
        p.remove(AppPreferences.LICENSING_ENTITLEMENT)
    }
}
