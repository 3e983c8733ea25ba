package com.DORVONO.player

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Changing this name points at a new, empty preferences file.
 */
val Context.appPreferencesStore: DataStore<Preferences> by preferencesDataStore(
    name = "dorvono_app_preferences"
)
