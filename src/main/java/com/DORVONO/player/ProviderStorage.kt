/*
 * Keeps the provider list and the active provider id in a Preferences DataStore, the list as one
 * JSON array string. Each change loads the whole list through loadProviders, edits it in memory,
 * then writes it all back through writeProviders. The order field sets the sort order on both read
 * and write. The active id holds a provider id or ALL_PROVIDERS_ID, or is absent. Delete and
 * disable reassign it when it points at the affected provider, or when the all-providers scope has
 * fewer than two enabled providers left.
 */
package com.DORVONO.player

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.util.UUID
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

/**
 * Active-id value for the all-providers scope; catalogProvidersForScope returns every provider for
 * it.
 */
const val ALL_PROVIDERS_ID = "__all_providers__"

/**
 * Every access goes through applicationContext, so all callers share this one store.
 */
private val Context.providerDataStore: DataStore<Preferences> by preferencesDataStore(name = "dorvono_providers_v2")

object ProviderStorage {
    private val PROVIDERS = stringPreferencesKey("providers_json")
    private val ACTIVE_ID = stringPreferencesKey("active_provider_id")

    suspend fun loadProviders(context: Context): List<ProviderConfig> {
        // Missing key reads as an empty string.
        val raw = context.applicationContext.providerDataStore.data.first()[PROVIDERS].orEmpty()
        if (raw.isBlank()) return emptyList()
        return try {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    // Entries that are not objects are skipped, but they still use an index, so
                    // the fallback order below can have gaps.
                    val item = array.optJSONObject(i) ?: continue
                    // A missing or unknown type name falls back to XTREAM.
                    val type = runCatching { ProviderType.valueOf(item.optString("type", ProviderType.XTREAM.name)) }
                        .getOrDefault(ProviderType.XTREAM)
                    add(
                        ProviderConfig(
                            id = item.optString("id").ifBlank { UUID.randomUUID().toString() },
                            name = item.optString("name").ifBlank { "Provider" },
                            type = type,
                            serverUrl = CredentialEncryption.decrypt(item.optString("serverUrl")),
                            username = CredentialEncryption.decrypt(item.optString("username")),
                            password = CredentialEncryption.decrypt(item.optString("password")),
                            m3uUrl = CredentialEncryption.decrypt(item.optString("m3uUrl")),
                            epgUrl = CredentialEncryption.decrypt(item.optString("epgUrl")),
                            macAddress = CredentialEncryption.decrypt(item.optString("macAddress")),
                            serialNumber = CredentialEncryption.decrypt(item.optString("serialNumber")),
                            enabled = item.optBoolean("enabled", true),
                            order = item.optInt("order", i)
                        )
                    )
                }
            }.sortedBy { it.order }
        } catch (e: Exception) {
            // Any exception while parsing or building the list gives an empty list, not a partial
            // one.
            emptyList()
        }
    }

    // Inserts or replaces a provider by id, normalizes its fields, saves the list and makes the
    // provider active.
    suspend fun saveProvider(context: Context, provider: ProviderConfig): ProviderConfig {
        val current = loadProviders(context).toMutableList()
        val existing = current.indexOfFirst { it.id == provider.id }
        // An existing provider keeps its order; a new one goes after the highest, e.g. orders
        // 0,1,4 give 5, and an empty list gives 0.
        val order = if (existing >= 0) current[existing].order else (current.maxOfOrNull { it.order } ?: -1) + 1
        val normalized = provider.copy(
            id = provider.id.ifBlank { UUID.randomUUID().toString() },
            name = provider.name.trim(),
            serverUrl = provider.serverUrl.trim().trimEnd('/'),
            username = provider.username.trim(),
            m3uUrl = provider.m3uUrl.trim(),
            epgUrl = provider.epgUrl.trim(),
            macAddress = provider.macAddress.normalizedMac(),
            serialNumber = provider.serialNumber.trim(),
            order = order
        )
        if (existing >= 0) current[existing] = normalized else current.add(normalized)
        writeProviders(context, current.sortedBy { it.order })
        // A save always switches the active provider to the one saved.
        setActiveProviderId(context, normalized.id)
        return normalized
    }

    suspend fun deleteProvider(context: Context, providerId: String) {
        // Renumbers the remaining providers 0..n-1 so orders stay contiguous.
        val remaining = loadProviders(context)
            .filterNot { it.id == providerId }
            .mapIndexed { index, provider -> provider.copy(order = index) }
        writeProviders(context, remaining)
        val activeId = getActiveProviderId(context)
        if (activeId == providerId || (activeId == ALL_PROVIDERS_ID && remaining.count { it.enabled } < 2)) {
            // Falls back to the first enabled provider, else the first one, else an empty id,
            // which clears the key.
            setActiveProviderId(context, remaining.firstOrNull { it.enabled }?.id ?: remaining.firstOrNull()?.id.orEmpty())
        }
    }

    // Returns the updated list; an unknown id writes the list back unchanged.
    suspend fun setProviderEnabled(context: Context, providerId: String, enabled: Boolean): List<ProviderConfig> {
        val updated = loadProviders(context).map {
            if (it.id == providerId) it.copy(enabled = enabled) else it
        }
        writeProviders(context, updated)
        val activeId = getActiveProviderId(context)
        if (!enabled && activeId == providerId) {
            setActiveProviderId(context, updated.firstOrNull { it.enabled }?.id ?: updated.firstOrNull()?.id.orEmpty())
        }
        // Uses the active id read before any reassignment above.
        if (activeId == ALL_PROVIDERS_ID && updated.count { it.enabled } < 2) {
            setActiveProviderId(context, updated.firstOrNull { it.enabled }?.id ?: updated.firstOrNull()?.id.orEmpty())
        }
        return updated
    }

    suspend fun moveProvider(context: Context, providerId: String, direction: Int): List<ProviderConfig> {
        val providers = loadProviders(context).sortedBy { it.order }.toMutableList()
        val from = providers.indexOfFirst { it.id == providerId }
        if (from < 0) return providers
        // The target is clamped to the list, e.g. index 1 moved by +3 in a list of three goes to
        // 2.
        val to = (from + direction).coerceIn(0, providers.lastIndex)
        // A move past either end returns without writing.
        if (to == from) return providers
        // Remove then insert, e.g. [A,B,C] moving B by +1 gives [A,C,B].
        providers.add(to, providers.removeAt(from))
        val reordered = providers.mapIndexed { index, provider -> provider.copy(order = index) }
        writeProviders(context, reordered)
        return reordered
    }

    // Returns an empty string when no active provider is stored.
    suspend fun getActiveProviderId(context: Context): String =
        context.applicationContext.providerDataStore.data.first()[ACTIVE_ID].orEmpty()

    suspend fun setActiveProviderId(context: Context, providerId: String) {
        context.applicationContext.providerDataStore.edit { prefs ->
            if (providerId.isBlank()) prefs.remove(ACTIVE_ID) else prefs[ACTIVE_ID] = providerId
        }
    }

    // Replaces the whole stored list in one edit; callers pass the full list.
    internal suspend fun writeProviders(context: Context, providers: List<ProviderConfig>) {
        val array = JSONArray()
        // Sorting here keeps the stored array in order even if callers pass an unsorted list.
        providers.sortedBy { it.order }.forEach { provider ->
            array.put(JSONObject().apply {
                put("id", provider.id)
                put("name", provider.name)
                put("type", provider.type.name)
                put("serverUrl", CredentialEncryption.encrypt(provider.serverUrl))
                put("username", CredentialEncryption.encrypt(provider.username))
                put("password", CredentialEncryption.encrypt(provider.password))
                put("m3uUrl", CredentialEncryption.encrypt(provider.m3uUrl))
                put("epgUrl", CredentialEncryption.encrypt(provider.epgUrl))
                put("macAddress", CredentialEncryption.encrypt(provider.macAddress))
                put("serialNumber", CredentialEncryption.encrypt(provider.serialNumber))
                put("enabled", provider.enabled)
                put("order", provider.order)
            })
        }
        context.applicationContext.providerDataStore.edit { it[PROVIDERS] = array.toString() }
    }

    // Formats 12 alphanumeric characters as AA:BB:CC:DD:EE:FF; anything else is only trimmed and uppercased.
    private fun String.normalizedMac(): String {
        val hex = filter { it.isLetterOrDigit() }.uppercase()
        // E.g. "ab:cd" has only 4 characters, so it is returned as "AB:CD".
        if (hex.length != 12) return trim().uppercase()
        // E.g. "a1-b2-c3-d4-e5-f6" becomes "A1:B2:C3:D4:E5:F6".
        return hex.chunked(2).joinToString(":")
    }
}
