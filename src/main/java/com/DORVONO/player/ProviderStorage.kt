package com.DORVONO.player

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Pseudo-scope id that catalogProvidersForScope maps to the whole provider list.
 */
const val ALL_PROVIDERS_ID = "__all_providers__"

private val Context.providerDataStore: DataStore<Preferences> by preferencesDataStore(name = "dorvono_providers_v2")
