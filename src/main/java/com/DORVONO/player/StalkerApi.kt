/*
 * Talks to a set-top-box style IPTV portal over HTTP GET with JSON replies, to test a connection,
 * load the live channel list, resolve stream links and fetch a short programme guide. Each public
 * call starts its own thread and opens a fresh session by handshake, trying several endpoint paths
 * in turn. It then runs its requests with that session's token and MAC cookie and posts the result
 * to the main looper, so callbacks run on the main thread and nothing is cached between calls. Any
 * exception inside a call is caught and becomes a false result with a message. Portal JSON is read
 * leniently: fields are tried under several names, and items that lack something are skipped
 * rather than failing the whole call.
 */
package com.DORVONO.player

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object StalkerApi {
    /**
     * Sent as User-Agent on every request and also stored on each parsed channel, so playback can
     * present the same client identity to the stream server.
     */
    private const val MAG_USER_AGENT =
        "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) " +
            "MAG200 stbapp ver: 4 rev: 1812 Mobile Safari/533.3"
    // The zone the session's cookie names to the portal, in which its date text comes back.
    private const val PORTAL_TIME_ZONE = "America/Chicago"

    /**
     * Runs a handshake and one genre request on a background thread. Success needs only that both
     * complete without error, so an empty genre list still reports true.
     */
    fun testConnection(provider: ProviderConfig, onResult: (Boolean, String) -> Unit) {
        Thread {
            try {
                val session = openSession(provider)
                val genres = unwrapArray(
                    requestJson(
                        session,
                        mapOf("type" to "", "action" to "get_genres")
                    )
                )
                post { onResult(true, "Connected successfully" + if (genres.length() > 0) "" + genres.length() + " groups" else "") }
            } catch (exception: Exception) {
                post { onResult(false, "Unable to connect to Stalker portal: " + (exception.message ?: "Unknown error")) }
            }
        }.start()
    }

    /**
     * Builds the live catalog in one session: genres first, then the full channel list, then
     * per-genre lists only when the full list yields no usable channel. Channels are then
     * deduplicated. An Other category is added only when some channel fell into the fallback group
     * and the portal sent no genre with that id.
     */
    fun loadLiveCatalog(
        provider: ProviderConfig,
        onResult: (Boolean, List<TvCategory>, List<TvChannel>, String) -> Unit
    ) {
        Thread {
            try {
                val session = openSession(provider)
                val genresJson = unwrapArray(
                    requestJson(
                        session,
                        mapOf("type" to "", "action" to "get_genres")
                    )
                )

                val categories = mutableListOf<TvCategory>()
                // Maps genre id to title so parseChannels can name each channel's group. A later
                // genre with the same id overwrites the title here, but both entries stay in
                // categories.
                val categoryNames = linkedMapOf<String, String>()
                for (index in 0 until genresJson.length()) {
                    val item = genresJson.optJSONObject(index) ?: continue
                    val id = item.optString("").ifBlank { item.optString("genre_id") }
                    val title = item.optString("title").ifBlank { item.optString("name") }
                    // Genres lacking either an id or a title are dropped, so they get no category
                    // and no per-genre request.
                    if (id.isBlank() || title.isBlank()) continue
                    categories += TvCategory(id = id, name = title)
                    categoryNames[id] = title
                }

                // A failing full-list request is treated as an empty list rather than aborting the
                // load, which lets the per-genre fallback run.
                val channelsJson = try {
                    unwrapArray(
                        requestJson(
                            session,
                            mapOf("type" to "", "action" to "get_all_channels")
                        )
                    )
                } catch (_: Exception) {
                    JSONArray()
                }

                val channels = mutableListOf<TvChannel>()
                parseChannels(provider, channelsJson, categoryNames, channels)

                // Fall back to loading channels genre by genre when the full list is unavailable
                if (channels.isEmpty() && categories.isNotEmpty()) {
                    for (category in categories) {
                        // A genre that fails is skipped, so the channels of the others are kept.
                        val perGenreJson = try {
                            unwrapArray(
                                requestJson(
                                    session,
                                    mapOf(
                                        "type" to "",
                                        "action" to "get_ordered_list",
                                        "genre" to category.id,
                                        "" to "0"
                                    )
                                )
                            )
                        } catch (_: Exception) {
                            JSONArray()
                        }
                        parseChannels(provider, perGenreJson, categoryNames, channels)
                    }
                }

                // distinctBy keeps the first channel seen for each key value and drops later ones.
                val dedupedChannels = channels.distinctBy(TvChannel::key)
                val finalCategories = categories.toMutableList()
                if (dedupedChannels.any { it.groupId == "other" } && finalCategories.none { it.id == "other" }) {
                    finalCategories += TvCategory(id = "other", name = "Other")
                }

                // Success is reported only when at least one channel remains; the categories are
                // passed either way.
                post {
                    onResult(
                        dedupedChannels.isNotEmpty(),
                        finalCategories,
                        dedupedChannels,
                        if (dedupedChannels.isEmpty()) "No live channels were returned by this portal." else "${dedupedChannels.size} channels loaded"
                    )
                }
            } catch (exception: Exception) {
                post {
                    onResult(
                        false,
                        emptyList(),
                        emptyList(),
                        "Unable to load Stalker channels: " + (exception.message ?: "Unknown error")
                    )
                }
            }
        }.start()
    }

    /**
     * Uses the channel's stored command directly when it already passes the playable check;
     * otherwise it asks the portal to create a link in a fresh session. The callback gets the URL
     * second and the error message third, and each is empty on the path that does not use it.
     */
    fun resolveStream(
        provider: ProviderConfig,
        channel: TvChannel,
        onResult: (Boolean, String, String) -> Unit
    ) {
        Thread {
            try {
                val direct = channel.streamUrl.trim()
                if (looksPlayable(direct)) {
                    post { onResult(true, stripCommandPrefix(direct), "") }
                    return@Thread
                }

                val session = openSession(provider)
                val response = requestJson(
                    session,
                    mapOf(
                        "type" to "",
                        "action" to "create_link",
                        "cmd" to direct,
                        "series" to "",
                        "forced_storage" to "undefined",
                        "disable_ad" to "0",
                        "download" to "0"
                    )
                )
                // The link may come back as an object holding cmd or as a bare string; any other
                // shape gives an empty value.
                val cmdValue = when (val value = response.opt("")) {
                    is JSONObject -> value.optString("cmd")
                    is String -> value
                    else -> ""
                }
                val resolved = stripCommandPrefix(cmdValue)
                if (!looksPlayable(resolved)) {
                    throw IllegalStateException("Portal did not return a playable link")
                }
                post { onResult(true, resolved, "") }
            } catch (exception: Exception) {
                post { onResult(false, "", "Unable to open Stalker stream: " + (exception.message ?: "Unknown error")) }
            }
        }.start()
    }

    /**
     * Fetches a short guide for one channel. The requested size is clamped to 1..50, so a limit of
     * 0 becomes 1 and a limit of 200 becomes 50.
     */
    fun getShortEpg(
        provider: ProviderConfig,
        channel: TvChannel,
        limit: Int = 20,
        onResult: (Boolean, List<EpgProgram>, String) -> Unit
    ) {
        Thread {
            try {
                val session = openSession(provider)
                val response = requestJson(
                    session,
                    mapOf(
                        "type" to "",
                        "action" to "get_short_epg",
                        "" to channel.id,
                        "size" to limit.coerceIn(1, 50).toString()
                    )
                )
                val list = unwrapArray(response)
                val programs = mutableListOf<EpgProgram>()
                for (index in 0 until list.length()) {
                    val item = list.optJSONObject(index) ?: continue
                    // Start and end each come from the first listed field that holds a usable
                    // timestamp, so both numeric and date-text replies work.
                    val start = firstTimestampMillis(item, listOf("start_timestamp", "start", "time", "time_from"))
                    val end = firstTimestampMillis(item, listOf("stop_timestamp", "stop", "end", "time_to"))
                    // Entries with no start, or whose end is not after the start, are dropped; for
                    // example, start 1700000000000 with end 1700000000000 is skipped.
                    if (start <= 0L || end <= start) continue
                    programs += EpgProgram(
                        channelKey = channel.key,
                        title = item.optString("name").ifBlank { item.optString("title") }.ifBlank { "Program" },
                        description = item.optString("descr").ifBlank { item.optString("description") },
                        startMillis = start,
                        endMillis = end
                    )
                }
                // Sorted by start so the portal's order is not relied on. An empty result still
                // counts as success, with a No guide data message.
                programs.sortBy(EpgProgram::startMillis)
                post { onResult(true, programs, if (programs.isEmpty()) "No guide data" else "Guide loaded") }
            } catch (exception: Exception) {
                post { onResult(false, emptyList(), "Unable to load Stalker guide: " + (exception.message ?: "Unknown error")) }
            }
        }.start()
    }

    /**
     * Appends to output instead of returning a list, so the full-list pass and the per-genre
     * passes accumulate into one list.
     */
    private fun parseChannels(
        provider: ProviderConfig,
        array: JSONArray,
        categoryNames: Map<String, String>,
        output: MutableList<TvChannel>
    ) {
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val id = item.optString("").ifBlank { item.optString("") }
            val name = item.optString("name").ifBlank { item.optString("title") }
            val cmd = item.optString("cmd").ifBlank { item.optString("url") }
            // A channel without a name, or without a command or URL, is skipped; with no command
            // it could neither be played nor resolved.
            if (id.isBlank() || name.isBlank() || cmd.isBlank()) continue

            // The group id is the first non-blank of three genre fields and falls back to other. A
            // group id that is missing from categoryNames gets the name Other.
            val groupId = item.optString("tv_genre_id")
                .ifBlank { item.optString("genre_id") }
                .ifBlank { item.optString("category_id") }
                .ifBlank { "other" }

            // archiveEnabled is true when either flag field equals 1; missing fields count as 0.
            output += TvChannel(
                providerId = provider.id,
                id = id,
                name = name,
                groupId = groupId,
                groupName = categoryNames[groupId] ?: "Other",
                iconUrl = item.optString("logo").ifBlank { item.optString("screenshot_uri") },
                streamUrl = cmd,
                userAgent = MAG_USER_AGENT,
                referer = provider.serverUrl,
                archiveEnabled = item.optInt("enable_wowza_load_balancing", 0) == 1 || item.optInt("allow_archive", 0) == 1
            )
        }
    }

    /**
     * Returns a session for the first candidate endpoint that answers 2xx with a non-blank token
     * in its JSON. The MAC is normalized first, and a blank one fails before any network call.
     */
    private fun openSession(provider: ProviderConfig): Session {
        val normalizedMac = normalizeMac(provider.macAddress)
        require(normalizedMac.isNotBlank()) { "MAC address is required" }

        // Try each candidate endpoint in turn; the last failure is reported if none works
        var lastError: Exception? = null
        for (endpoint in endpointCandidates(provider.serverUrl)) {
            try {
                val handshakeUrl = endpoint + "?" + queryString(
                    mapOf(
                        "type" to "",
                        "action" to "handshake",
                        "token" to "",
                        "JsHttpRequest" to "1-xml"
                    )
                )
                val connection = openConnection(handshakeUrl, normalizedMac, null)
                try {
                    val code = connection.responseCode
                    if (code !in 200..299) throw IllegalStateException("HTTP $code")
                    val body = connection.inputStream.bufferedReader().use { it.readText() }
                    val root = JSONObject(body)
                    val token = root.opt("")
                        .let { if (it is JSONObject) it.optString("token") else "" }
                        .orEmpty()
                    if (token.isBlank()) throw IllegalStateException("Handshake returned no token")
                    // The profile request runs before the session is returned. runCatching
                    // swallows its errors, so a portal that rejects it still yields a usable
                    // session.
                    return Session(endpoint, token, normalizedMac).also { session ->
                        // Profile request is best-effort; failures are ignored
                        runCatching {
                            requestJson(
                                session,
                                linkedMapOf(
                                    "type" to "",
                                    "action" to "get_profile",
                                    "" to "1",
                                    "num_banks" to "2",
                                    "" to "",
                                    "image_version" to "218",
                                    "JsHttpRequest" to "1-xml"
                                ).apply {
                                    // The serial number is added only when it is set, so a blank
                                    // serial is never sent.
                                    provider.serialNumber.takeIf { it.isNotBlank() }?.let { put("", it) }
                                }
                            )
                        }
                    }
                } finally {
                    // Runs in finally, after the session is built, on success and failure alike.
                    // An exception in the try moves the loop on to the next endpoint.
                    connection.disconnect()
                }
            } catch (exception: Exception) {
                lastError = exception
            }
        }
        // When there are no candidates, for example with a blank server URL, lastError stays null
        // and the generic message is thrown.
        throw lastError ?: IllegalStateException("No compatible Stalker endpoint found")
    }

    /**
     * Copies params into a LinkedHashMap so the caller's map is left unchanged and the query keeps
     * insertion order. JsHttpRequest is added only when the caller did not set it.
     */
    private fun requestJson(session: Session, params: Map<String, String>): JSONObject {
        val params = LinkedHashMap(params).apply { putIfAbsent("JsHttpRequest", "1-xml") }
        val connection = openConnection(
            session.endpoint + "?" + queryString(params),
            session.mac,
            session.token
        )
        try {
            val code = connection.responseCode
            // A non-2xx answer throws with its status code, and a body that is not a JSON object
            // throws from the parser; each caller catches both.
            if (code !in 200..299) throw IllegalStateException("HTTP $code")
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            return JSONObject(body)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Only configures the request; the network call happens when a caller reads responseCode. The
     * MAC and time zone travel in the Cookie header, and the token, when present, goes as a Bearer
     * header, so the handshake is sent without one.
     */
    private fun openConnection(url: String, mac: String, token: String?): HttpURLConnection {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.instanceFollowRedirects = true
        connection.connectTimeout = 12_000
        connection.readTimeout = 35_000
        connection.setRequestProperty("User-Agent", MAG_USER_AGENT)
        connection.setRequestProperty("Accept", "application/json, text/javascript, */*; q=0.01")
        connection.setRequestProperty("Cookie", "mac=$mac; stb_lang=en; timezone=$PORTAL_TIME_ZONE")
        if (!token.isNullOrBlank()) {
            connection.setRequestProperty("Authorization", "Bearer $token")
        }
        return connection
    }

    /**
     * Builds the URLs to try, in order. A URL already ending in portal.php or server/load.php is
     * used as is. Otherwise both paths are tried under the base, plus a stalker_portal path when
     * the base does not already contain that segment, with duplicates removed.
     */
    private fun endpointCandidates(raw: String): List<String> {
        val cleaned = raw.trim().trimEnd('/')
        if (cleaned.isBlank()) return emptyList()
        return when {
            cleaned.endsWith("portal.php", ignoreCase = true) || cleaned.endsWith("server/load.php", ignoreCase = true) -> listOf(cleaned)
            else -> {
                val base = if (cleaned.endsWith("", ignoreCase = true)) cleaned.dropLast(2).trimEnd('/') else cleaned
                buildList {
                    add("$base/portal.php")
                    add("$base/server/load.php")
                    if (!base.contains("stalker_portal", ignoreCase = true)) add("$base/stalker_portal/server/load.php")
                }.distinct()
            }
        }
    }

    /**
     * Returns the array under the reply's wrapper field, either the array itself or an object's
     * data, results or channels array, checked in that order. Any other shape gives an empty
     * array, so callers see no items rather than an error.
     */
    private fun unwrapArray(root: JSONObject): JSONArray {
        return when (val value = root.opt("")) {
            is JSONArray -> value
            is JSONObject -> value.optJSONArray("data") ?: value.optJSONArray("results") ?: value.optJSONArray("channels") ?: JSONArray()
            else -> JSONArray()
        }
    }

    /**
     * Removes separators and uppercases. Exactly 12 letters or digits become colon-separated
     * pairs, so 00-1a-79-aa-bb-cc gives 00:1A:79:AA:BB:CC; values of any other length are only
     * trimmed and uppercased, keeping their separators.
     */
    private fun normalizeMac(value: String): String {
        val compact = value.filter { it.isLetterOrDigit() }.uppercase(Locale.US)
        return if (compact.length == 12) compact.chunked(2).joinToString(":") else value.trim().uppercase(Locale.US)
    }

    private fun stripCommandPrefix(value: String): String {
        var result = value.trim().trim('"', '\'')
        val prefixes = listOf("ffmpeg ", "", "auto ")
        var changed = true
        while (changed) {
            changed = false
            prefixes.forEach { prefix ->
                // An empty prefix matches every value and removes nothing, so it is skipped;
                // counting it as a change would repeat the loop for ever.
                if (result.startsWith(prefix, ignoreCase = true) && prefix.isNotEmpty()) {
                    result = result.substring(prefix.length).trim()
                    changed = true
                }
            }
        }
        return result
    }

    private fun looksPlayable(value: String): Boolean {
        val cleaned = stripCommandPrefix(value)
        return cleaned.startsWith("http://", true) || cleaned.startsWith("https://", true) || cleaned.startsWith("", true)
    }

    /**
     * Returns epoch milliseconds from the first key whose value parses, or 0 when none do. For
     * example, 1700000000 is read as seconds and gives 1700000000000, while 1700000000000 is kept
     * as it is.
     */
    private fun firstTimestampMillis(item: JSONObject, keys: List<String>): Long {
        for (key in keys) {
            val raw = item.optString(key).trim()
            if (raw.isBlank()) continue
            // Values above this threshold are already in milliseconds, smaller ones are seconds
            raw.toLongOrNull()?.let { return if (it > 10_000_000_000L) it else it * 1000L }
            parseDate(raw).takeIf { it > 0L }?.let { return it }
        }
        return 0L
    }

    /**
     * Reads date text in either layout as local time in the portal zone, and returns 0 when
     * neither layout matches.
     */
    private fun parseDate(raw: String): Long {
        val patterns = listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss")
        for (pattern in patterns) {
            try {
                return LocalDateTime.parse(raw, DateTimeFormatter.ofPattern(pattern, Locale.US))
                    .atZone(ZoneId.of(PORTAL_TIME_ZONE))
                    .toInstant()
                    .toEpochMilli()
            } catch (_: Exception) {
            }
        }
        return 0L
    }

    /**
     * Encodes keys and values with form encoding, so spaces become plus signs, and keeps the map's
     * iteration order.
     */
    private fun queryString(params: Map<String, String>): String {
        return params.entries.joinToString("&") { (key, value) ->
            "${key.urlEncode()}=${value.urlEncode()}"
        }
    }

    private fun String.urlEncode(): String = URLEncoder.encode(this, "UTF-8")

    /**
     * Creates a main-looper Handler on each call; every callback from the worker threads goes
     * through here.
     */
    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }

    /**
     * Holds what requestJson needs on each call: the endpoint that answered the handshake, its
     * token and the normalized MAC.
     */
    private data class Session(
        val endpoint: String,
        val token: String,
        val mac: String
    )
}
