/*
 * Persists the app's user state in a single Preferences DataStore: channel lists, custom groups
 * and their ordering, guide assignments, resume positions, player settings, the parental PIN and
 * the licensing activation and session data. Most collections are kept as JSON text under string
 * keys and pass through the helpers at the bottom, which drop blank entries and turn malformed
 * text into an empty result. Reads take one snapshot with data.first(), while writes go through
 * edit. Many read-modify-write updates parse the stored value inside the edit block, so they apply
 * to the latest stored value. The device token and the PIN pass through CredentialEncryption
 * before they are stored.
 */
package com.DORVONO.player

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import org.json.JSONArray
import org.json.JSONObject

/**
 * The delegate gives one DataStore for this name, shared by every Context it is read from, and
 * every function in AppPreferences reads and writes through it.
 */
val Context.appPreferencesStore by preferencesDataStore(name = "dorvono_preferences")

/**
 * Groups the preference keys with suspend load, save and toggle functions. Most collection
 * mutators return the updated collection, so callers can refresh their state without a second
 * read.
 */
object AppPreferences {
    // JSON array of channel keys, read in stored order by loadFavorites.
    internal val FAVORITES = stringPreferencesKey("favorites")
    // JSON array of channel keys, newest first, capped at 50 entries by addRecent.
    internal val RECENTS = stringPreferencesKey("recents")
    // Plain channel key; a blank value is read back as no last channel.
    internal val LAST_CHANNEL = stringPreferencesKey("last_channel_key")
    // JSON array of program objects in the layout written by myListProgramsToJson.
    internal val MY_LIST_PROGRAMS = stringPreferencesKey("my_list_programs_v2")
    // JSON array of channel keys; clearing writes an empty array instead of removing the key.
    internal val BLOCKED_CHANNELS = stringPreferencesKey("blocked_channels")
    // JSON array of channel keys that are only added to, or cleared all at once.
    internal val HIDDEN_CHANNELS = stringPreferencesKey("hidden_channels")
    // Holds the PIN in the form returned by CredentialEncryption.encrypt, never the typed PIN
    // itself.
    internal val PARENTAL_PIN = stringPreferencesKey("parental_pin")
    // Each player-setting key below falls back to the default in loadPlayerSettings when it is
    // absent.
    internal val CAPTIONS = booleanPreferencesKey("captions_enabled")
    internal val ZOOM_FILL = booleanPreferencesKey("zoom_fill")
    internal val AUTO_PIP = booleanPreferencesKey("auto_pip")
    // Read and written clamped to the range 2..60.
    internal val BUFFER_SECONDS = intPreferencesKey("buffer_seconds")
    internal val REMEMBER_LAST = booleanPreferencesKey("remember_last_channel")
    internal val MINI_ZOOM = booleanPreferencesKey("mini_player_zoom")
    // Time zone ID string, with a fixed default supplied by loadPlayerSettings.
    internal val GUIDE_TIME_ZONE = stringPreferencesKey("guide_time_zone")
    // JSON object mapping a generated group ID to its display name.
    internal val CUSTOM_GROUPS = stringPreferencesKey("custom_groups")
    // JSON object mapping a group ID to a JSON array of member channel keys.
    internal val CUSTOM_GROUP_MEMBERS = stringPreferencesKey("custom_group_members")
    // Hidden and blocked group IDs are each stored as a JSON array.
    internal val HIDDEN_GROUPS = stringPreferencesKey("hidden_groups")
    internal val BLOCKED_GROUPS = stringPreferencesKey("blocked_groups")

    // CHANNEL_ORDER: JSON object mapping groupId → JSON array of channel keys in
    //   the user's preferred order.
    // CATEGORY_ORDER: JSON array of group IDs in the user's preferred category order.
    internal val CHANNEL_ORDER = stringPreferencesKey("channel_order")
    internal val CATEGORY_ORDER = stringPreferencesKey("category_order")

    // Manual EPG assignment. JSON object mapping a channel key to the guide
    // source channel key chosen by the user: {channelKey: sourceKey}.
    internal val EPG_ASSIGNMENTS = stringPreferencesKey("epg_assignments")

    // Per-install licensing identity and device session. The device token is
    // stored encrypted.
    internal val INSTALLATION_ID = stringPreferencesKey("licensing_installation_id_v1")
    // The pairing code is stored together with its creation time in ACTIVATION_CODE_CREATED, and
    // the pair is always rewritten together.
    internal val ACTIVATION_CODE = stringPreferencesKey("licensing_activation_code_v1")
    // Creation time in epoch milliseconds; 0 or a missing value forces a new code.
    internal val ACTIVATION_CODE_CREATED = longPreferencesKey("licensing_activation_code_created_v1")
    internal val LICENSING_DEVICE_TOKEN = stringPreferencesKey("licensing_device_session_token_v1")
    internal val LICENSING_ACCOUNT_LABEL = stringPreferencesKey("licensing_account_label_v1")
    // JSON object written by saveServerEntitlement and parsed by loadServerEntitlement.
    internal val LICENSING_ENTITLEMENT = stringPreferencesKey("licensing_server_entitlement_v1")

    // JSON object mapping a media key to its saved playback position in milliseconds.
    internal val PLAYBACK_RESUME_POSITIONS = stringPreferencesKey("playback_resume_positions_v1")

    /**
     * Returns the installation identity, issuing a new pairing code when the saved
     * one is missing or older than 30 minutes, or when [forceNewCode] is set.
     */
    suspend fun getOrCreateDeviceActivation(
        ctx: Context,
        forceNewCode: Boolean = false
    ): DeviceActivationIdentity {
        // The time is read once, so the expiry check and the stored creation time use the same
        // instant.
        val now = System.currentTimeMillis()
        val prefs = ctx.appPreferencesStore.data.first()
        // A missing or blank ID is replaced by a new one, which the edit below persists, so later
        // calls return the same ID.
        val installationId = prefs[INSTALLATION_ID]
            ?.takeIf { it.isNotBlank() }
            ?: DeviceActivationCodes.newInstallationId()

        val savedCode = prefs[ACTIVATION_CODE].orEmpty()
        val createdAt = prefs[ACTIVATION_CODE_CREATED] ?: 0L
        // 1_800_000 ms is 30 minutes. For example, with createdAt = 1_000_000 the code expires at
        // 2_800_000, so a call at now = 2_900_000 issues a new code.
        val codeExpiresAt = createdAt + 1_800_000L
        // createdAt <= 0 covers a code saved without a timestamp, which is then treated as
        // expired.
        val needsCode = forceNewCode || savedCode.isBlank() || createdAt <= 0L || now >= codeExpiresAt
        val activationCode = if (needsCode) DeviceActivationCodes.newPairingCode() else savedCode
        // A reused code keeps its original creation time, so repeated calls do not push the expiry
        // later.
        val effectiveCreatedAt = if (needsCode) now else createdAt

        // The store is written only when the installation ID was just created or a code was
        // issued, so an ordinary lookup performs no write.
        if (prefs[INSTALLATION_ID] != installationId || needsCode) {
            ctx.appPreferencesStore.edit {
                it[INSTALLATION_ID] = installationId
                it[ACTIVATION_CODE] = activationCode
                it[ACTIVATION_CODE_CREATED] = effectiveCreatedAt
            }
        }
        // The expiry is derived from effectiveCreatedAt, so it matches the value that was stored.
        return DeviceActivationIdentity(
            installationId = installationId,
            activationCode = activationCode,
            codeCreatedAtMillis = effectiveCreatedAt,
            codeExpiresAtMillis = effectiveCreatedAt + 1_800_000L
        )
    }

    /** Always issues a fresh pairing code. */
    suspend fun refreshDeviceActivationCode(ctx: Context): DeviceActivationIdentity {
        // Skips the expiry check; the installation ID stays the same and only the code and its
        // timestamp change.
        return getOrCreateDeviceActivation(ctx, forceNewCode = true)
    }

    suspend fun saveLicensingDeviceSession(ctx: Context, rawDeviceToken: String, accountLabel: String) {
        // The device token is persisted only in encrypted form.
        val encryptedToken = CredentialEncryption.encrypt(rawDeviceToken)
        // Token and account label are written in one edit, so they are replaced together.
        ctx.appPreferencesStore.edit {
            it[LICENSING_DEVICE_TOKEN] = encryptedToken
            it[LICENSING_ACCOUNT_LABEL] = accountLabel
        }
    }

    suspend fun loadLicensingDeviceSessionToken(ctx: Context): String? {
        // A missing entry is passed to decrypt as an empty string, and a blank result is reported
        // as null.
        val encrypted = ctx.appPreferencesStore.data.first()[LICENSING_DEVICE_TOKEN].orEmpty()
        return CredentialEncryption.decrypt(encrypted).takeIf { it.isNotBlank() }
    }

    suspend fun loadLicensingAccountLabel(ctx: Context): String? {
        // A blank label is reported as null, like a missing one.
        return ctx.appPreferencesStore.data.first()[LICENSING_ACCOUNT_LABEL]?.takeIf { it.isNotBlank() }
    }

    suspend fun clearLicensingDeviceSession(ctx: Context) {
        // Also drops the cached entitlement, so loadServerEntitlement returns null until a new
        // snapshot is saved.
        ctx.appPreferencesStore.edit {
            it.remove(LICENSING_DEVICE_TOKEN)
            it.remove(LICENSING_ACCOUNT_LABEL)
            it.remove(LICENSING_ENTITLEMENT)
        }
    }

    suspend fun saveServerEntitlement(ctx: Context, snapshot: ServerEntitlementSnapshot) {
        // Nullable fields are written as JSONObject.NULL so the key is present. The loader reads
        // those back as the text "null" and treats that text as absent.
        val json = JSONObject()
            .put("plan", snapshot.plan.name)
            .put("includedDeviceLimit", snapshot.includedDeviceLimit)
            .put("extraDevicePacks", snapshot.extraDevicePacks)
            .put("activeDevices", snapshot.activeDevices)
            .put("verifiedAtMillis", snapshot.verifiedAtMillis)
            .put("validUntilMillis", snapshot.validUntilMillis)
            .put("billingProvider", snapshot.billingProvider)
            .put("billingPeriod", snapshot.billingPeriod ?: JSONObject.NULL)
            .put("billingRenewalStatus", snapshot.billingRenewalStatus ?: JSONObject.NULL)
            .put("billingAccountId", snapshot.billingAccountId ?: JSONObject.NULL)
            .put("devicePackBillingProvider", snapshot.devicePackBillingProvider ?: JSONObject.NULL)
            .put("devicePackRenewalStatus", snapshot.devicePackRenewalStatus ?: JSONObject.NULL)
            .put("devicePackValidUntilMillis", snapshot.devicePackValidUntilMillis ?: JSONObject.NULL)
            .put("entitlementRevision", snapshot.entitlementRevision)
        // Replaces the whole previous snapshot; no fields are merged.
        ctx.appPreferencesStore.edit { it[LICENSING_ENTITLEMENT] = json.toString() }
    }

    suspend fun loadServerEntitlement(ctx: Context): ServerEntitlementSnapshot? {
        val raw = ctx.appPreferencesStore.data.first()[LICENSING_ENTITLEMENT].orEmpty()
        // No saved snapshot yields null, and any parse failure inside runCatching also yields
        // null, never an exception.
        if (raw.isBlank()) return null
        return runCatching {
            val json = JSONObject(raw)
            // Missing or bad fields get defaults: an unknown plan name becomes FREE,
            // includedDeviceLimit is raised to at least 1 (a stored 0 reads as 1), negative pack
            // and device counts read as 0, and a devicePackValidUntilMillis of 0 or less becomes
            // null.
            ServerEntitlementSnapshot(
                plan = runCatching { DvPlan.valueOf(json.optString("plan", DvPlan.FREE.name)) }
                    .getOrDefault(DvPlan.FREE),
                includedDeviceLimit = json.optInt("includedDeviceLimit", 1).coerceAtLeast(1),
                extraDevicePacks = json.optInt("extraDevicePacks", 0).coerceAtLeast(0),
                activeDevices = json.optInt("activeDevices", 0).coerceAtLeast(0),
                verifiedAtMillis = json.optLong("verifiedAtMillis", 0L),
                validUntilMillis = json.optLong("validUntilMillis", 0L),
                billingProvider = json.optString("billingProvider", "none"),
                billingPeriod = json.optString("billingPeriod").takeIf { it.isNotBlank() && it != "null" },
                billingRenewalStatus = json.optString("billingRenewalStatus").takeIf { it.isNotBlank() && it != "null" },
                billingAccountId = json.optString("billingAccountId").takeIf { it.isNotBlank() && it != "null" },
                devicePackBillingProvider = json.optString("devicePackBillingProvider").takeIf { it.isNotBlank() && it != "null" },
                devicePackRenewalStatus = json.optString("devicePackRenewalStatus").takeIf { it.isNotBlank() && it != "null" },
                devicePackValidUntilMillis = json.optLong("devicePackValidUntilMillis", 0L).takeIf { it > 0L },
                entitlementRevision = json.optLong("entitlementRevision", 0L)
            )
        }.getOrNull()
    }

    suspend fun loadFavorites(ctx: Context): Set<String> {
        val raw = ctx.appPreferencesStore.data.first()[FAVORITES] ?: ""
        // LinkedHashSet keeps the stored order and collapses duplicates onto their first
        // occurrence.
        return jsonArrayToList(raw).toCollection(LinkedHashSet())
    }

    suspend fun toggleFavorite(ctx: Context, channelKey: String): Set<String> {
        // Delegates the read-modify-write to FavoritesStorage, which receives the raw store rather
        // than the Context.
        return FavoritesStorage.toggle(ctx.appPreferencesStore, channelKey)
    }

    internal suspend fun recoverFavorites(
        ctx: Context,
        keys: List<String>,
        order: List<String>
    ): FavoriteRecovery {
        // Collects the IDs of the saved providers and passes them with the keys and order to
        // FavoritesStorage.recover.
        val providerIds = ProviderStorage.loadProviders(ctx)
            .map { it.id }
            .toSet()
        return FavoritesStorage.recover(ctx.appPreferencesStore, keys, order, providerIds)
    }

    suspend fun loadRecents(ctx: Context): List<String> {
        val raw = ctx.appPreferencesStore.data.first()[RECENTS] ?: ""
        return jsonArrayToList(raw)
    }

    suspend fun addRecent(ctx: Context, channelKey: String): List<String> {
        // Filled inside the edit block and returned once the edit has completed.
        var updated: List<String> = emptyList()
        ctx.appPreferencesStore.edit { prefs ->
            val list = jsonArrayToList(prefs[RECENTS] ?: "").toMutableList()
            // Removing first and then inserting at index 0 moves an existing key to the front; for
            // example, adding b to [a, b, c] gives [b, a, c].
            list.remove(channelKey)
            list.add(0, channelKey)
            // take(50) drops the oldest entries beyond 50.
            updated = list.take(50)
            prefs[RECENTS] = listToJson(updated)
        }
        return updated
    }

    // ── Last-known recent channel names ───────────────────────────────────────
    //
    // JSON object mapping channelKey → channel name, so recents can be shown
    // by name before the playlist has loaded.
    internal val RECENT_NAMES = stringPreferencesKey("recent_channel_names_v1")

    // Merges names into the stored map. Entries for channels that are not in the list are kept as
    // they are.
    suspend fun saveRecentNames(ctx: Context, channels: List<TvChannel>) {
        ctx.appPreferencesStore.edit { prefs ->
            val currentJson = prefs[RECENT_NAMES] ?: ""
            // Malformed stored text is discarded and the map is rebuilt from this call's channels.
            val obj = try { JSONObject(currentJson) } catch (_: Throwable) { JSONObject() }
            var changed = false
            for (ch in channels) {
                val name = ch.name
                // optString returns an empty string for a missing key, so a new key counts as a
                // change. Blank names are skipped so a known name is never replaced by an empty
                // one.
                if (name.isNotBlank() && obj.optString(ch.key) != name) {
                    obj.put(ch.key, name)
                    changed = true
                }
            }
            // When every name already matches, nothing is written.
            if (changed) prefs[RECENT_NAMES] = obj.toString()
        }
    }

    /** Read the full recent-name map. */
    suspend fun loadRecentNames(ctx: Context): Map<String, String> {
        val prefs = ctx.appPreferencesStore.data.first()
        val raw = prefs[RECENT_NAMES] ?: ""
        // Malformed or missing text yields an empty map.
        val obj = try { JSONObject(raw) } catch (_: Throwable) { JSONObject() }
        val out = mutableMapOf<String, String>()
        val it = obj.keys()
        while (it.hasNext()) {
            val k = it.next()
            out[k] = obj.optString(k)
        }
        return out
    }

    suspend fun loadLastChannel(ctx: Context): String? {
        // A blank stored key is reported as null.
        return ctx.appPreferencesStore.data.first()[LAST_CHANNEL]?.takeIf { it.isNotBlank() }
    }

    suspend fun saveLastChannel(ctx: Context, channelKey: String) {
        ctx.appPreferencesStore.edit { it[LAST_CHANNEL] = channelKey }
    }

    // ── Playback resume positions ─────────────────────────────────────────────

    suspend fun loadPlaybackResumePosition(ctx: Context, mediaKey: String): Long {
        // A blank media key has no entry, so the result is 0.
        if (mediaKey.isBlank()) return 0L
        val raw = ctx.appPreferencesStore.data.first()[PLAYBACK_RESUME_POSITIONS].orEmpty()
        if (raw.isBlank()) return 0L
        // Malformed JSON or a missing key gives 0, and a negative stored value is clamped to 0.
        return runCatching { JSONObject(raw).optLong(mediaKey, 0L) }
            .getOrDefault(0L)
            .coerceAtLeast(0L)
    }

    suspend fun savePlaybackResumePosition(ctx: Context, mediaKey: String, positionMs: Long, durationMs: Long) {
        if (mediaKey.isBlank()) return
        // A negative position becomes 0, which the tooEarly rule below then discards.
        val position = positionMs.coerceAtLeast(0L)
        // Positions in the first 10 s, or within the last 90 s / 95 % of the media, are not kept.
        val tooEarly = position < 10_000L
        // For a 3_600_000 ms item, position 3_500_000 leaves 100_000 ms, more than 90 s, but the
        // ratio 0.972 is at least 0.95, so it is near the end. Position 1_800_000 is kept. When
        // durationMs is 0 or less, only the 10 s rule applies.
        val nearEnd = durationMs > 0L &&
            (durationMs - position <= 90_000L || position.toDouble() / durationMs >= 0.95)
        ctx.appPreferencesStore.edit { prefs ->
            val obj = runCatching { JSONObject(prefs[PLAYBACK_RESUME_POSITIONS].orEmpty()) }
                .getOrElse { JSONObject() }
            // Discarded positions also remove any earlier entry for the key, so an older position
            // does not remain.
            if (tooEarly || nearEnd) obj.remove(mediaKey) else obj.put(mediaKey, position)
            prefs[PLAYBACK_RESUME_POSITIONS] = obj.toString()
        }
    }

    suspend fun clearPlaybackResumePosition(ctx: Context, mediaKey: String) {
        if (mediaKey.isBlank()) return
        ctx.appPreferencesStore.edit { prefs ->
            val obj = runCatching { JSONObject(prefs[PLAYBACK_RESUME_POSITIONS].orEmpty()) }
                .getOrElse { JSONObject() }
            // Removing an absent key changes nothing, but the map is still written back.
            obj.remove(mediaKey)
            prefs[PLAYBACK_RESUME_POSITIONS] = obj.toString()
        }
    }

    // ── My List for Programs ──────────────────────────────────────────────
    //
    // Storage format: JSON array of objects:
    //   [{ "channelKey", "channelName", "title", "description", "startMillis", "endMillis", "addedAtMillis" }, ...]

    /** Load all saved My List programs. */
    suspend fun loadMyListPrograms(ctx: Context): List<MyListProgram> {
        val raw = ctx.appPreferencesStore.data.first()[MY_LIST_PROGRAMS] ?: ""
        // Blank or malformed text yields an empty list.
        return jsonToMyListPrograms(raw)
    }

    /** Add or remove a program from My List. Returns the full updated list. */
    suspend fun toggleMyListProgram(ctx: Context, item: MyListProgram): List<MyListProgram> {
        var updated = emptyList<MyListProgram>()
        // The list is read inside the edit, so a concurrent change is not overwritten.
        ctx.appPreferencesStore.edit { prefs ->
            val current = jsonToMyListPrograms(prefs[MY_LIST_PROGRAMS] ?: "").toMutableList()
            // Entries are matched on MyListProgram.key, so adding an item whose key is already
            // present removes that entry instead.
            val idx = current.indexOfFirst { it.key == item.key }
            if (idx >= 0) current.removeAt(idx) else current.add(item)

            // Ordered by start time, then channel name, then title. The loader re-sorts only by
            // start time, so ties may come back in stored order.
            updated = current.sortedWith(
                compareBy<MyListProgram> { it.startMillis }
                    .thenBy { it.channelName }
                    .thenBy { it.title }
            )
            prefs[MY_LIST_PROGRAMS] = myListProgramsToJson(updated)
        }
        return updated
    }

    /**
     * Explicit remove by event key.
     * Returns the updated list so callers can refresh the UI.
     */
    suspend fun removeMyListProgram(ctx: Context, eventKey: String): List<MyListProgram> {
        var current = emptyList<MyListProgram>()
        ctx.appPreferencesStore.edit { prefs ->
            current = jsonToMyListPrograms(prefs[MY_LIST_PROGRAMS] ?: "").filter { it.key != eventKey }
            prefs[MY_LIST_PROGRAMS] = myListProgramsToJson(current)
        }
        return current
    }

    // ── Blocked Channels ──────────────────────────────────────────────────────

    suspend fun loadBlockedChannels(ctx: Context): Set<String> {
        val raw = ctx.appPreferencesStore.data.first()[BLOCKED_CHANNELS] ?: ""
        return jsonArrayToList(raw).toSet()
    }

    suspend fun toggleBlockedChannel(ctx: Context, channelKey: String): Set<String> {
        val current = mutableSetOf<String>()
        // The set is read inside the edit, so a concurrent toggle is not overwritten.
        ctx.appPreferencesStore.edit { prefs ->
            current += jsonArrayToList(prefs[BLOCKED_CHANNELS] ?: "")
            // add returns false when the key is already present, so the same call removes it
            // instead, which makes this a toggle.
            if (!current.add(channelKey)) current.remove(channelKey)
            prefs[BLOCKED_CHANNELS] = listToJson(current.toList())
        }
        // Returns the set that was built inside the edit, in insertion order.
        return current
    }

    suspend fun clearBlockedChannels(ctx: Context): Set<String> {
        // Writes an empty array rather than removing the key; the loader reads both as an empty
        // set.
        ctx.appPreferencesStore.edit { it[BLOCKED_CHANNELS] = "[]" }
        return emptySet()
    }

    // ── Hidden Channels ───────────────────────────────────────────────────────

    suspend fun loadHiddenChannels(ctx: Context): Set<String> {
        val raw = ctx.appPreferencesStore.data.first()[HIDDEN_CHANNELS] ?: ""
        return jsonArrayToList(raw).toSet()
    }

    suspend fun hideChannel(ctx: Context, channelKey: String): Set<String> {
        // Adding a key that is already hidden leaves the set unchanged. In this object, hidden
        // channels are removed only by clearHiddenChannels.
        val current = loadHiddenChannels(ctx).toMutableSet().apply { add(channelKey) }
        ctx.appPreferencesStore.edit { it[HIDDEN_CHANNELS] = listToJson(current.toList()) }
        return current
    }

    suspend fun clearHiddenChannels(ctx: Context): Set<String> {
        ctx.appPreferencesStore.edit { it[HIDDEN_CHANNELS] = "[]" }
        return emptySet()
    }

    // ── Custom Groups ─────────────────────────────────────────────────────────

    suspend fun loadCustomGroups(ctx: Context): Map<String, String> {
        val raw = ctx.appPreferencesStore.data.first()[CUSTOM_GROUPS] ?: ""
        return jsonObjectToStringMap(raw)
    }

    suspend fun createCustomGroup(ctx: Context, name: String): Map<String, String> {
        val cleanName = name.trim()
        // A blank name performs no write and returns the current map.
        if (cleanName.isBlank()) return loadCustomGroups(ctx)

        val current = loadCustomGroups(ctx).toMutableMap()
        // The "custom:" prefix plus a random UUID gives each new group its own ID, even when two
        // groups share a name.
        val groupId = "custom:${java.util.UUID.randomUUID()}"
        current[groupId] = cleanName
        ctx.appPreferencesStore.edit { it[CUSTOM_GROUPS] = stringMapToJson(current) }
        return current
    }

    suspend fun renameCustomGroup(ctx: Context, groupId: String, newName: String): Map<String, String> {
        val cleanName = newName.trim()
        val current = loadCustomGroups(ctx).toMutableMap()
        // An unknown ID or a blank name leaves the map unchanged, though it is still written back.
        if (current.containsKey(groupId) && cleanName.isNotBlank()) {
            current[groupId] = cleanName
        }
        ctx.appPreferencesStore.edit { it[CUSTOM_GROUPS] = stringMapToJson(current) }
        return current
    }

    suspend fun deleteCustomGroup(ctx: Context, groupId: String): Pair<Map<String, String>, Map<String, List<String>>> {
        val groups = loadCustomGroups(ctx).toMutableMap()
        groups.remove(groupId)

        val members = loadCustomGroupMembers(ctx).toMutableMap()
        members.remove(groupId)

        // Names and member lists are written in one edit, so the group and its members go away
        // together.
        ctx.appPreferencesStore.edit {
            it[CUSTOM_GROUPS] = stringMapToJson(groups)
            it[CUSTOM_GROUP_MEMBERS] = stringListMapToJson(members)
        }

        // First is the group names, second is the member lists.
        return groups to members
    }

    suspend fun loadCustomGroupMembers(ctx: Context): Map<String, List<String>> {
        val raw = ctx.appPreferencesStore.data.first()[CUSTOM_GROUP_MEMBERS] ?: ""
        return jsonObjectToStringListMap(raw)
    }

    suspend fun addChannelToCustomGroup(ctx: Context, groupId: String, channelKey: String): Map<String, List<String>> {
        var updated = emptyMap<String, List<String>>()
        // The members are read inside the edit, so a concurrent change is not overwritten.
        ctx.appPreferencesStore.edit { prefs ->
            val current = jsonObjectToStringListMap(prefs[CUSTOM_GROUP_MEMBERS] ?: "").mapValues { it.value.toMutableList() }.toMutableMap()
            // getOrPut creates an empty member list for an ID that has none yet.
            val channels = current.getOrPut(groupId) { mutableListOf() }
            // A channel already in the group is not added a second time.
            if (!channels.contains(channelKey)) channels += channelKey
            // Copies the lists into read-only form for the returned map.
            updated = current.mapValues { it.value.toList() }
            prefs[CUSTOM_GROUP_MEMBERS] = stringListMapToJson(updated)
        }
        return updated
    }

    suspend fun removeChannelFromCustomGroup(ctx: Context, groupId: String, channelKey: String): Map<String, List<String>> {
        var updated = emptyMap<String, List<String>>()
        ctx.appPreferencesStore.edit { prefs ->
            val current = jsonObjectToStringListMap(prefs[CUSTOM_GROUP_MEMBERS] ?: "").mapValues { it.value.toMutableList() }.toMutableMap()
            // A missing group or channel is a no-op; a group emptied here stays as an empty array.
            current[groupId]?.remove(channelKey)
            updated = current.mapValues { it.value.toList() }
            prefs[CUSTOM_GROUP_MEMBERS] = stringListMapToJson(updated)
        }
        return updated
    }

    // ── Hidden / Blocked Groups ───────────────────────────────────────────────

    suspend fun loadHiddenGroups(ctx: Context): Set<String> {
        val raw = ctx.appPreferencesStore.data.first()[HIDDEN_GROUPS] ?: ""
        return jsonArrayToList(raw).toSet()
    }

    suspend fun toggleHiddenGroup(ctx: Context, groupId: String): Set<String> {
        val current = loadHiddenGroups(ctx).toMutableSet()
        // add returns false for an ID that is already hidden, which makes this a toggle.
        if (!current.add(groupId)) current.remove(groupId)
        ctx.appPreferencesStore.edit { it[HIDDEN_GROUPS] = listToJson(current.toList()) }
        return current
    }

    suspend fun clearHiddenGroups(ctx: Context): Set<String> {
        ctx.appPreferencesStore.edit { it[HIDDEN_GROUPS] = "[]" }
        return emptySet()
    }

    suspend fun loadBlockedGroups(ctx: Context): Set<String> {
        val raw = ctx.appPreferencesStore.data.first()[BLOCKED_GROUPS] ?: ""
        return jsonArrayToList(raw).toSet()
    }

    suspend fun toggleBlockedGroup(ctx: Context, groupId: String): Set<String> {
        val current = loadBlockedGroups(ctx).toMutableSet()
        // Same toggle as toggleHiddenGroup, applied to the blocked set.
        if (!current.add(groupId)) current.remove(groupId)
        ctx.appPreferencesStore.edit { it[BLOCKED_GROUPS] = listToJson(current.toList()) }
        return current
    }

    suspend fun clearBlockedGroups(ctx: Context): Set<String> {
        ctx.appPreferencesStore.edit { it[BLOCKED_GROUPS] = "[]" }
        return emptySet()
    }

    // ── Channel ordering within a category ──────────────────────────────────

    /**
     * Loads the full per-group channel order map. Each entry maps a group ID
     * to the channel keys in the user's preferred order.
     */
    suspend fun loadChannelOrder(ctx: Context): Map<String, List<String>> {
        val raw = ctx.appPreferencesStore.data.first()[CHANNEL_ORDER] ?: ""
        return jsonObjectToStringListMap(raw)
    }

    /**
     * Saves the manual order for a single group and returns the full updated map.
     * Pass an empty list to clear the manual order for the group.
     */
    suspend fun saveChannelOrder(
        ctx: Context,
        groupId: String,
        orderedKeys: List<String>
    ): Map<String, List<String>> {
        var updated: Map<String, List<String>> = emptyMap()
        // A missing key starts from an empty map; malformed text also yields an empty map through
        // jsonObjectToStringListMap.
        ctx.appPreferencesStore.edit { prefs ->
            val current = (prefs[CHANNEL_ORDER]?.let { raw ->
                jsonObjectToStringListMap(raw).mapValues { it.value.toMutableList() }.toMutableMap()
            } ?: mutableMapOf())
            // An empty list removes the group's entry, so callers fall back to the default order.
            if (orderedKeys.isEmpty()) {
                current.remove(groupId)
            } else {
                // Keys are stored as given. Blank keys are only dropped when the map is next
                // parsed.
                current[groupId] = orderedKeys.toMutableList()
            }
            val result = current.mapValues { it.value.toList() }
            prefs[CHANNEL_ORDER] = stringListMapToJson(result)
            updated = result
        }
        return updated
    }

    /**
     * Removes the manual order for a single group. Other groups are untouched.
     */
    suspend fun resetChannelOrder(ctx: Context, groupId: String): Map<String, List<String>> {
        var updated: Map<String, List<String>> = emptyMap()
        ctx.appPreferencesStore.edit { prefs ->
            val current = (prefs[CHANNEL_ORDER]?.let { raw ->
                jsonObjectToStringListMap(raw).mapValues { it.value.toMutableList() }.toMutableMap()
            } ?: mutableMapOf())
            // Only this group's entry is removed; if it is absent, the map is rewritten unchanged.
            current.remove(groupId)
            val result = current.mapValues { it.value.toList() }
            prefs[CHANNEL_ORDER] = stringListMapToJson(result)
            updated = result
        }
        return updated
    }

    // ── Category (group) display order ──────────────────────────────────────

    suspend fun loadCategoryOrder(ctx: Context): List<String> {
        val raw = ctx.appPreferencesStore.data.first()[CATEGORY_ORDER] ?: ""
        return jsonArrayToList(raw)
    }

    suspend fun saveCategoryOrder(ctx: Context, orderedIds: List<String>): List<String> {
        // distinct keeps the first occurrence; for example, [a, b, a, c] is saved as [a, b, c].
        val cleaned = orderedIds.distinct()
        ctx.appPreferencesStore.edit { it[CATEGORY_ORDER] = listToJson(cleaned) }
        return cleaned
    }

    suspend fun resetCategoryOrder(ctx: Context): List<String> {
        // Stores an empty array, which loadCategoryOrder reads as no custom order.
        ctx.appPreferencesStore.edit { it[CATEGORY_ORDER] = "[]" }
        return emptyList()
    }

    // ── Manual EPG assignment ────────────────────────────────────────────────

    suspend fun loadEpgAssignments(ctx: Context): Map<String, String> {
        val raw = ctx.appPreferencesStore.data.first()[EPG_ASSIGNMENTS] ?: ""
        return jsonObjectToStringMap(raw)
    }

    /**
     * Assigns (or clears, when [sourceChannelKey] is null/blank) the guide source
     * for an IPTV channel. Returns the updated map.
     */
    suspend fun assignEpg(ctx: Context, channelKey: String, sourceChannelKey: String?): Map<String, String> {
        val current = loadEpgAssignments(ctx).toMutableMap()
        // Assigning a channel to itself is treated the same as clearing its assignment.
        if (sourceChannelKey.isNullOrBlank()
            || sourceChannelKey == channelKey) {
            current.remove(channelKey)
        } else {
            current[channelKey] = sourceChannelKey
        }
        // Blank keys and values are filtered out again whenever the map is next loaded.
        ctx.appPreferencesStore.edit { it[EPG_ASSIGNMENTS] = stringMapToJson(current) }
        return current
    }

    suspend fun getParentalPin(ctx: Context): String {
        // Returns the encrypted form, or an empty string when no PIN has been set.
        return ctx.appPreferencesStore.data.first()[PARENTAL_PIN] ?: ""
    }

    suspend fun setParentalPin(ctx: Context, pin: String) {
        ctx.appPreferencesStore.edit { it[PARENTAL_PIN] = CredentialEncryption.encrypt(pin) }
    }

    suspend fun verifyParentalPin(ctx: Context, pin: String): Boolean {
        val encoded = getParentalPin(ctx)
        if (encoded.isBlank()) return true // no PIN set — always allow
        // Compares the decrypted stored PIN with the given text exactly.
        return CredentialEncryption.decrypt(encoded) == pin
    }

    // ── Player settings ───────────────────────────────────────────────────────

    suspend fun loadPlayerSettings(ctx: Context): PlayerSettings {
        val prefs = ctx.appPreferencesStore.data.first()
        // Defaults apply per key when absent. Buffer seconds are clamped, so a stored 90 reads as
        // 60 and a stored 1 reads as 2.
        return PlayerSettings(
            captionsEnabled       = prefs[CAPTIONS] ?: true,
            zoomToFill            = prefs[ZOOM_FILL] ?: true,
            autoEnterPip          = prefs[AUTO_PIP] ?: false,
            bufferSeconds         = (prefs[BUFFER_SECONDS] ?: 10).coerceIn(2, 60),
            rememberLastChannel   = prefs[REMEMBER_LAST] ?: true,
            miniPlayerZoom        = prefs[MINI_ZOOM] ?: true,
            guideTimeZoneId       = prefs[GUIDE_TIME_ZONE] ?: "America/Chicago",
        )
    }

    suspend fun savePlayerSettings(ctx: Context, settings: PlayerSettings) {
        ctx.appPreferencesStore.edit { prefs ->
            prefs[CAPTIONS]         = settings.captionsEnabled
            prefs[ZOOM_FILL]        = settings.zoomToFill
            prefs[AUTO_PIP]         = settings.autoEnterPip
            // The same 2..60 clamp as loadPlayerSettings, so a saved value reads back unchanged.
            prefs[BUFFER_SECONDS]   = settings.bufferSeconds.coerceIn(2, 60)
            prefs[REMEMBER_LAST]    = settings.rememberLastChannel
            prefs[MINI_ZOOM]        = settings.miniPlayerZoom
            prefs[GUIDE_TIME_ZONE]  = settings.guideTimeZoneId
        }
    }

    // Serialises a flat string map into the text parsed by jsonObjectToStringMap.
    internal fun stringMapToJson(items: Map<String, String>): String {
        val obj = JSONObject()
        items.forEach { (key, value) ->
            obj.put(key, value)
        }
        return obj.toString()
    }

    internal fun jsonObjectToStringMap(raw: String): Map<String, String> {
        // Blank input and any parse failure both give an empty map.
        if (raw.isBlank()) return emptyMap()
        return try {
            val out = mutableMapOf<String, String>()
            val obj = JSONObject(raw)
            val it = obj.keys()
            while (it.hasNext()) {
                val key = it.next()
                val value = obj.optString(key)
                // Entries with a blank key or value are dropped. Non-string values are turned into
                // their text form by optString.
                if (key.isNotBlank() && value.isNotBlank()) out[key] = value
            }
            out
        } catch (_: Exception) {
            emptyMap()
        }
    }

    // Each list becomes a JSON array, in the form read back by jsonObjectToStringListMap.
    internal fun stringListMapToJson(items: Map<String, List<String>>): String {
        val obj = JSONObject()
        items.forEach { (key, values) ->
            val valuesArray = JSONArray()
            values.forEach { valuesArray.put(it) }
            obj.put(key, valuesArray)
        }
        return obj.toString()
    }

    internal fun jsonObjectToStringListMap(raw: String): Map<String, List<String>> {
        if (raw.isBlank()) return emptyMap()
        return try {
            val out = mutableMapOf<String, List<String>>()
            val obj = JSONObject(raw)
            val it = obj.keys()
            while (it.hasNext()) {
                val key = it.next()
                // Keys whose value is not an array are skipped.
                val values = obj.optJSONArray(key) ?: continue
                val list = mutableListOf<String>()
                for (i in 0 until values.length()) {
                    val value = values.optString(i)
                    // Blank entries are dropped, but a key whose list ends up empty is still kept.
                    if (value.isNotBlank()) list += value
                }
                out[key] = list
            }
            out
        } catch (_: Exception) {
            emptyMap()
        }
    }

    // The field names must match those read in jsonToMyListPrograms, or saved items disappear on
    // load.
    internal fun myListProgramsToJson(items: List<MyListProgram>): String {
        val array = JSONArray()
        items.forEach { item ->
            array.put(
                JSONObject()
                    .put("channelKey", item.channelKey)
                    .put("channelName", item.channelName)
                    .put("title", item.title)
                    .put("description", item.description)
                    .put("startMillis", item.startMillis)
                    .put("endMillis", item.endMillis)
                    .put("addedAtMillis", item.addedAtMillis)
            )
        }
        return array.toString()
    }

    internal fun jsonToMyListPrograms(raw: String): List<MyListProgram> {
        if (raw.isBlank()) return emptyList()
        return try {
            val array = JSONArray(raw)
            val out = mutableListOf<MyListProgram>()
            for (i in 0 until array.length()) {
                val obj       = array.optJSONObject(i) ?: continue
                val key       = obj.optString("channelKey")
                val title     = obj.optString("title")
                val startMs   = obj.optLong("startMillis", 0L)
                val endMs     = obj.optLong("endMillis", 0L)
                // Items without a channel key or title, or with an invalid time range, are
                // skipped; for example, endMillis equal to startMillis is dropped.
                if (key.isBlank() || title.isBlank() || startMs <= 0L || endMs <= startMs) continue
                // A blank channel name is stored as "Channel", and a missing addedAtMillis
                // defaults to the start time.
                out += MyListProgram(
                    channelKey   = key,
                    channelName  = obj.optString("channelName").ifBlank { "Channel" },
                    title        = title,
                    description  = obj.optString("description"),
                    startMillis  = startMs,
                    endMillis    = endMs,
                    addedAtMillis = obj.optLong("addedAtMillis", startMs)
                )
            }
            // Deduplicate by stable key
            out.distinctBy { it.key }
                .sortedBy { it.startMillis }
        } catch (_: Exception) {
            // A parse failure discards the whole list, not only the bad item.
            emptyList()
        }
    }

    // Writes the form read back by jsonArrayToList, keeping order and duplicates.
    internal fun listToJson(items: List<String>): String {
        val array = JSONArray()
        items.forEach { array.put(it) }
        return array.toString()
    }

    internal fun jsonArrayToList(raw: String): List<String> {
        if (raw.isBlank()) return emptyList()
        return try {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    // optString turns non-string items into text and blanks are dropped; for
                    // example, ["a", "", 1] becomes [a, 1].
                    val item = array.optString(i)
                    if (item.isNotBlank()) add(item)
                }
            }
        } catch (_: Exception) {
            // Blank or malformed input yields an empty list, so a corrupted entry reads as empty.
            emptyList()
        }
    }
}
