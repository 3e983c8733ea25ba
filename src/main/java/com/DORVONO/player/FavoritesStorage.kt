/*
 * Persists favorite channel keys in DataStore preferences as a JSON array, and keeps their custom
 * order in a separate JSON object under its "favorites" member. recover and toggle each read and
 * rewrite these values inside a single edit transaction, then return a result captured from inside
 * it.
 */
package com.DORVONO.player

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import org.json.JSONArray
import org.json.JSONObject

object FavoritesStorage {
    private val favoritesKey = stringPreferencesKey("favorites")
    private val orderKey = stringPreferencesKey("channel_order")

    // Every entry must be a non-blank string.
    private fun array(value: String): List<String> = JSONArray(value.ifBlank { return emptyList() })
        .let { json ->
            List(json.length()) { index ->
                val item = json.get(index)
                // Any non-string or blank entry throws, which aborts the enclosing edit so nothing
                // is written.
                require(item is String && item.isNotBlank())
                item
            }
        }

    private fun json(values: List<String>): JSONArray = JSONArray().also { array ->
        values.forEach { array.put(it) }
    }

    /**
     * Other members of this object are kept, because recover replaces only its "favorites" member.
     */
    private fun orders(raw: String): JSONObject = if (raw.isBlank()) JSONObject() else JSONObject(raw)

    suspend fun recover(
        store: DataStore<Preferences>,
        recovered: List<String>,
        recoveredOrder: List<String>,
        providerIds: Set<String>,
    ): FavoriteRecovery {
        var result = FavoriteRecovery(emptyList(), emptyList(), emptyList(), emptyList())
        store.edit { preferences ->
            val current = array(preferences[favoritesKey].orEmpty())
            val order = orders(preferences[orderKey].orEmpty())
            val currentOrder = if (order.has("favorites")) {
                // The array goes back through a string so that its entries get the same
                // validation.
                array(order.getJSONArray("favorites").toString())
            } else {
                emptyList()
            }
            result = mergeRecoveredFavorites(current, currentOrder, recovered, recoveredOrder, providerIds)
            // Nothing is written when no keys were added.
            if (result.added.isNotEmpty()) {
                preferences[favoritesKey] = json(result.favorites).toString()
                // channel_order is rewritten only when the merged order differs, so an empty
                // custom order is never created.
                if (result.order != currentOrder) {
                    order.put("favorites", json(result.order))
                    preferences[orderKey] = order.toString()
                }
            }
        }
        return result
    }

    suspend fun toggle(store: DataStore<Preferences>, channelKey: String): Set<String> {
        require(channelKey.isNotBlank())
        var result = emptySet<String>()
        store.edit { preferences ->
            val current = array(preferences[favoritesKey].orEmpty())
            // Removes every occurrence of the key or appends it at the end; channel_order is not
            // updated here.
            val updated = if (channelKey in current) {
                current.filter { it != channelKey }
            } else {
                current + channelKey
            }
            preferences[favoritesKey] = json(updated).toString()
            // LinkedHashSet keeps the stored order for callers.
            result = updated.toCollection(LinkedHashSet())
        }
        return result
    }
}
