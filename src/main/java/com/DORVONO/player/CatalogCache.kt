/*
 * Stores and restores a provider's full catalog of categories and channels as an encrypted JSON
 * file in the app's files directory. save streams a fingerprint, a timestamp and all entries
 * through CredentialEncryption into a temporary file, then renames it over the target. load
 * decrypts and parses that stream back, returning null when the file is missing, over the size
 * limit, unreadable, bound to another provider fingerprint or holds no channels. Both public
 * methods synchronize on the object, and each load outcome is logged with a reason, age and
 * duration.
 */
package com.DORVONO.player

import android.content.Context
import android.os.SystemClock
import android.util.JsonReader
import android.util.JsonWriter
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.security.MessageDigest
import kotlin.text.Charsets

/**
 * Encrypted on-device cache of a provider's complete catalog.
 *
 * Each cache file is bound to a fingerprint of the provider configuration and is rejected
 * when any provider endpoint or credential changes.
 */
object CatalogCache {
    private const val TAG = "DORVONO_TEST"
    /**
     * Limit of 32 MiB on the encrypted file, checked before any decryption starts.
     */
    private const val MAX_CATALOG_BYTES = 32L * 1024L * 1024L
    private const val MAX_CATALOG_CHANNELS = 50_000
    private const val MAX_CATALOG_CATEGORIES = 10_000
    private const val MAX_SUBTITLES_PER_ITEM = 64

    /**
     * 24 hours, which is 86,400,000 ms; an older cache is still returned but with isFresh set to
     * false.
     */
    const val REFRESH_INTERVAL_MS: Long = 24L * 60L * 60L * 1_000L
    /**
     * isFresh is worked out once at load time and is not updated as time passes.
     */
    data class CachedCatalog(
        val categories: List<TvCategory>,
        val channels: List<TvChannel>,
        val savedAtMillis: Long,
        val isFresh: Boolean,
    )

    @Synchronized
    fun load(
        context: Context,
        provider: ProviderConfig,
        nowMillis: Long = System.currentTimeMillis(),
    ): CachedCatalog? {
        /**
         * Monotonic clock, so the logged elapsed time stays correct even if the wall clock changes
         * during the read.
         */
        val startedAt = SystemClock.elapsedRealtime()
        val file = cacheFile(context, provider.id)
        if (!file.exists()) {
            reportLoad(provider, nowMillis, file, startedAt, "missing", hit = false)
            return null
        }
        if (file.length() > MAX_CATALOG_BYTES) {
            reportLoad(provider, nowMillis, file, startedAt, "oversize", hit = false)
            return null
        }
        /**
         * Decryption failures, malformed JSON and exceeded budgets all end up here, giving null
         * and a reason such as invalid_IllegalArgumentException.
         */
        val envelope = try {
            readCache(file, provider, nowMillis, startedAt)
        } catch (throwable: Exception) {
            Log.w(TAG, "CATALOG_CACHE_REJECTED provider=${provider.id} type=${throwable::class.java.simpleName}")
            reportLoad(provider, nowMillis, file, startedAt, "invalid_${throwable::class.java.simpleName}", hit = false)
            null
        }
        /**
         * The checks run in order, so a timestamp in the future reports clock_future rather than
         * age_24h. For example, a file saved 25 hours ago reports age_24h and is still returned,
         * with isFresh set to false.
         */
        envelope?.let {
            val reason = when {
                it.savedAtMillis <= 0L -> "no_timestamp"
                nowMillis < it.savedAtMillis -> "clock_future"
                !it.isFresh -> "age_24h"
                else -> "fresh"
            }
            reportLoad(provider, nowMillis, file, startedAt, reason, hit = true, savedAtMillis = it.savedAtMillis)
        }
        return envelope
    }

    /**
     * Reads the file as a buffered stream, decrypts it and parses it as UTF-8 JSON; the use blocks
     * close the reader and the decrypted stream even when parsing throws.
     */
    private fun readCache(
        file: File,
        provider: ProviderConfig,
        nowMillis: Long,
        startedAt: Long,
    ): CachedCatalog? = CredentialEncryption.decryptCatalogStream(
        file.inputStream().let { input ->
            if (input is BufferedInputStream) input else BufferedInputStream(input)
        },
    ).use { plain ->
        JsonReader(InputStreamReader(plain, Charsets.UTF_8)).use { reader ->
            reader.parseCatalog(provider, nowMillis, file, startedAt)
        }
    }

    /**
     * Top-level keys may come in any order and unknown keys are skipped, so the fingerprint is
     * compared only after the whole document has been read.
     */
    private fun android.util.JsonReader.parseCatalog(
        provider: ProviderConfig,
        nowMillis: Long,
        file: File,
        startedAt: Long,
    ): CachedCatalog? {
        // When savedAtMillis is missing it stays 0, which load reports as no_timestamp and which
        // never counts as fresh.
        var savedAt = 0L
        var cachedFingerprint = ""
        val categories = ArrayList<TvCategory>()
        val channels = ArrayList<TvChannel>()
        beginObject()
        while (hasNext()) {
            when (nextName()) {
                "providerFingerprint" -> cachedFingerprint = nextString()
                "savedAtMillis" -> savedAt = nextLong()
                "categories" -> {
                    beginArray()
                    while (hasNext()) {
                        var id = ""; var name = ""
                        beginObject()
                        while (hasNext()) {
                            when (nextName()) {
                                "id" -> id = nextString()
                                "name" -> name = nextString()
                                else -> skipValue()
                            }
                        }
                        endObject()
                        // The count covers only kept categories, so entries with a blank id or
                        // name do not use up the budget; going over it throws, and the whole file
                        // is rejected.
                        require(categories.size < MAX_CATALOG_CATEGORIES) { "Category budget exceeded" }
                        if (id.isNotBlank() && name.isNotBlank()) categories += TvCategory(id, name)
                    }
                    endArray()
                }
                "channels" -> {
                    beginArray()
                    while (hasNext()) {
                        // Checked before each object is read, so a 50,001st channel entry makes
                        // the whole load fail rather than being cut off quietly.
                        require(channels.size < MAX_CATALOG_CHANNELS) { "Channel budget exceeded" }
                        val values = LinkedHashMap<String, String>()
                        val subtitles = ArrayList<String>()
                        beginObject()
                        while (hasNext()) {
                            val key = nextName()
                            if (key == "subtitleUrls") {
                                beginArray()
                                while (hasNext()) {
                                    val value = nextString()
                                    // URLs past the 64th are still consumed so the reader stays in
                                    // step, but they are dropped.
                                    if (subtitles.size < MAX_SUBTITLES_PER_ITEM) subtitles += value
                                }
                                endArray()
                            } else {
                                // A null value leaves the key absent, so the v() helper below
                                // reads it as an empty string.
                                if (peek() == android.util.JsonToken.NULL) skipValue() else {
                                    // Numbers are kept as their text and booleans become "true" or
                                    // "false"; nested objects or arrays are skipped and stored as
                                    // an empty string.
                                    values[key] = when (peek()) {
                                        android.util.JsonToken.STRING, android.util.JsonToken.NUMBER -> nextString()
                                        android.util.JsonToken.BOOLEAN -> nextBoolean().toString()
                                        else -> { skipValue(); "" }
                                    }
                                }
                            }
                        }
                        endObject()
                        fun String.v() = values[this].orEmpty()
                        val id = "id".v(); val name = "name".v()
                        // Channels with a blank id or name are dropped. A missing groupId becomes
                        // "other" and a missing epgId falls back to the channel name. A
                        // non-numeric catchupDays becomes 0, and archiveEnabled is true only for
                        // "true" in any letter case.
                        if (id.isNotBlank() && name.isNotBlank()) channels += TvChannel(
                            providerId = provider.id,
                            id = id,
                            name = name,
                            groupId = "groupId".v().ifBlank { "other" },
                            groupName = "groupName".v().ifBlank { "Other" },
                            iconUrl = "iconUrl".v(),
                            streamUrl = "streamUrl".v(),
                            epgId = "epgId".v().ifBlank { name },
                            subtitleUrls = subtitles,
                            userAgent = "userAgent".v(),
                            referer = "referer".v(),
                            catchupDays = "catchupDays".v().toIntOrNull() ?: 0,
                            catchupSource = "catchupSource".v(),
                            archiveEnabled = "archiveEnabled".v().toBoolean(),
                        )
                    }
                    endArray()
                }
                else -> skipValue()
            }
        }
        endObject()
        // Rejects trailing content after the root object; a failure throws, and load turns it into
        // an invalid reason.
        require(peek() == android.util.JsonToken.END_DOCUMENT)
        // The file was written for different endpoints or credentials, so it is ignored even if it
        // decrypts cleanly.
        if (cachedFingerprint != fingerprint(provider)) {
            reportLoad(provider, nowMillis, file, startedAt, "provider_changed", hit = false, savedAtMillis = savedAt)
            return null
        }
        if (channels.isEmpty()) {
            reportLoad(provider, nowMillis, file, startedAt, "empty", hit = false, savedAtMillis = savedAt)
            return null
        }
        // Freshness example: saved at 1,000 and read at 86,400,999 is fresh, while read at
        // 86,401,000 it is not, because the difference must be strictly below REFRESH_INTERVAL_MS.
        return CachedCatalog(
            categories,
            channels,
            savedAt,
            savedAt > 0L && nowMillis >= savedAt && nowMillis - savedAt < REFRESH_INTERVAL_MS,
        )
    }

    private fun reportLoad(
        provider: ProviderConfig,
        nowMillis: Long,
        file: File,
        startedAt: Long,
        reason: String,
        hit: Boolean,
        savedAtMillis: Long = 0L,
    ) {
        // An age of -1 marks a missing timestamp, so it is not mistaken for a very old file.
        val age = if (savedAtMillis > 0L) nowMillis - savedAtMillis else -1L
        Log.i(
            TAG,
            "CATALOG_CACHE_READ provider=${provider.id} hit=$hit reason=$reason savedAt=$savedAtMillis age=$age " +
                "bytes=${file.length()} elapsed=${SystemClock.elapsedRealtime() - startedAt}",
        )
    }

    /**
     * Writes the whole catalog to a temporary file and swaps it in only after the encrypted stream
     * has been fully closed.
     */
    @Synchronized
    fun save(
        context: Context,
        provider: ProviderConfig,
        categories: List<TvCategory>,
        channels: List<TvChannel>,
        nowMillis: Long = System.currentTimeMillis(),
    ) {
        // An empty channel list leaves any existing cache untouched, which matches load rejecting
        // files with no channels.
        if (channels.isEmpty()) return
        val file = cacheFile(context, provider.id)
        file.parentFile?.mkdirs()
        // The temporary file sits in the same directory as the target, so the later rename never
        // has to cross filesystems.
        val temp = File(file.parentFile, "${file.name}.tmp")
        val output = temp.outputStream().let { output -> if (output is BufferedOutputStream) output else BufferedOutputStream(output) }
        CredentialEncryption.encryptCatalogStream(output).use { encrypted ->
            JsonWriter(OutputStreamWriter(encrypted, Charsets.UTF_8)).use { writer ->
                writer.beginObject()
                    .name("providerFingerprint").value(fingerprint(provider))
                    .name("savedAtMillis").value(nowMillis)
                // Only the id and name of each category are stored, which matches what
                // parseCatalog reads back.
                writer.name("categories").beginArray()
                categories.forEach { category ->
                    writer.beginObject().name("id").value(category.id).name("name").value(category.name).endObject()
                }
                writer.endArray()
                writer.name("channels").beginArray()
                channels.forEach { channel ->
                    writer.beginObject()
                    listOf(
                        "id" to channel.id,
                        "name" to channel.name,
                        "groupId" to channel.groupId,
                        "groupName" to channel.groupName,
                        "iconUrl" to channel.iconUrl,
                        "streamUrl" to channel.streamUrl,
                        "epgId" to channel.epgId,
                        "userAgent" to channel.userAgent,
                        "referer" to channel.referer,
                        "catchupSource" to channel.catchupSource,
                    ).forEach { (name, value) -> writer.name(name).value(value) }
                    // catchupDays is written as a JSON number; the reader takes NUMBER tokens as
                    // text and parses them back to an int.
                    writer.name("catchupDays").value(channel.catchupDays)
                        .name("archiveEnabled").value(channel.archiveEnabled)
                    writer.name("subtitleUrls").beginArray()
                    channel.subtitleUrls.forEach { writer.value(it) }
                    writer.endArray().endObject()
                }
                writer.endArray().endObject()
            }
        }
        // The rename runs after both use blocks have closed, so the target only ever receives a
        // complete file; if it fails, an IllegalStateException propagates to the caller.
        check(temp.renameTo(file)) { "Unable to replace provider catalog cache" }
    }

    /**
     * Not synchronized, and any failure to delete is swallowed.
     */
    fun clear(context: Context, providerId: String) {
        runCatching { cacheFile(context, providerId).delete() }
    }

    /**
     * The name is the first 32 hex characters of the SHA-256 of the provider id, so the raw id
     * never appears in the path.
     */
    private fun cacheFile(context: Context, providerId: String): File = File(
        File(context.applicationContext.filesDir, "dorvono_catalog_cache"),
        "${sha256(providerId).take(32)}.catalog",
    )

    /**
     * Fields are joined with the U+001F separator so that neighbouring values cannot blend, for
     * example "ab","c" versus "a","bc". Changing any listed field, including the password, changes
     * the hash.
     */
    private fun fingerprint(provider: ProviderConfig): String = sha256(
        listOf(
            provider.type.name,
            provider.serverUrl,
            provider.username,
            provider.password,
            provider.m3uUrl,
            provider.epgUrl,
            provider.macAddress,
            provider.serialNumber,
        ).joinToString("\u001F"),
    )

    /**
     * Gives a 64-character lowercase hex string; the mask keeps negative bytes to two digits.
     */
    private fun sha256(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
