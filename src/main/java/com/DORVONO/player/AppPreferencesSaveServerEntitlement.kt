/*
 * Stores the entitlement JSON string as given, with no parsing.
 */
package com.DORVONO.player

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveServerEntitlement(json: String) {
    set(AppPreferences.LICENSING_ENTITLEMENT, json)
}
