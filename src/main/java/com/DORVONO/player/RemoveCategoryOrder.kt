/*
 * Removes the saved category order key from a mutable preferences edit.
 */
package com.DORVONO.player

import androidx.datastore.preferences.core.MutablePreferences

private suspend fun removeCategoryOrder(prefs: MutablePreferences) {
    prefs.remove(AppPreferences.CATEGORY_ORDER)
}
