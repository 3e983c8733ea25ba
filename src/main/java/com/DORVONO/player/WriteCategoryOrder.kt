/*
 * Stores the category list as JSON under the category order key, replacing any earlier value.
 */
package com.DORVONO.player

import androidx.datastore.preferences.core.MutablePreferences

private suspend fun writeCategoryOrder(prefs: MutablePreferences, cleaned: List<String>) {
    prefs[AppPreferences.CATEGORY_ORDER] = AppPreferences.listToJson(cleaned)
}
