/*
 * Wraps an Xtream-style `player_api.php` provider API for login checks, clock sync, account
 * details, live, movie and series catalogs, guide data and playback URLs. Each public loader
 * starts its own background `Thread`, builds a query URL with `apiUrl`, and fetches it with
 * `requestText`, `requestTextWithRetry`, `requestTextAndDate` or the streaming
 * `requestVodItemsStreaming`. It then parses the JSON into app models and hands the outcome to its
 * callback through `post`, so callbacks run on the main looper. Errors are caught inside the
 * thread and turned into a `false` result with a message. The URL builders are plain synchronous
 * string functions.
 */
package com.DORVONO.player

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object XtreamApi {
    /**
     * Success means `user_info.auth` is 1 or `user_info.status` is "Active" in any letter case. A
     * missing `user_info` makes both checks false, because the null-safe calls yield null.
     * Network, HTTP and JSON errors all end in the catch block, and the callback receives the
     * exception message.
     */
    fun testConnection(serverUrl: String, username: String, password: String, onResult: (Boolean, String) -> Unit) {
        Thread {
            try {
                val json = JSONObject(requestText(apiUrl(serverUrl, username, password)))
                val userInfo = json.optJSONObject("user_info")
                val authOk = userInfo?.optInt("auth", 0) == 1 || userInfo?.optString("status").equals("Active", ignoreCase = true)
                post { onResult(authOk, if (authOk) "Connected successfully" else "Provider rejected the login.") }
            } catch (e: Exception) {
                post { onResult(false, "Unable to connect: ${e.message ?: "Unknown error"}") }
            }
        }.start()
    }

    /**
     * The server time is picked in priority order: the HTTP `Date` header, then
     * `server_info.timestamp_now` in epoch seconds, then the text `time_now` read in the
     * provider's `timezone`. The result of `DORVONOClock.syncTo` decides whether the callback
     * reports success.
     */
    fun syncServerClock(
        provider: ProviderConfig,
        onResult: (Boolean, String) -> Unit = { _, _ -> }
    ) {
        Thread {
            try {
                val response = requestTextAndDate(apiUrl(provider.serverUrl, provider.username, provider.password))
                val serverInfo = JSONObject(response.body).optJSONObject("server_info")
                // The timestamp is tried as text first and then as a JSON number. A numeric value
                // of zero or below is treated as absent. For example, "1700000000" becomes
                // 1700000000 seconds, which is 1700000000000 ms.
                val timestampNow = serverInfo?.optString("timestamp_now")?.toLongOrNull()
                    ?: serverInfo?.optLong("timestamp_now", 0L)?.takeIf { it > 0L }
                val payloadServerTime = timestampNow?.times(1000L) ?: 0L
                // Fall back to the provider's local "time_now" text when no epoch timestamp is given
                val timeNoteServerTime = if (payloadServerTime <= 0L) {
                    val timeNow = serverInfo?.optString("time_now").orEmpty()
                    if (timeNow.isBlank()) {
                        0L
                    } else {
                        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US)
                        // An unknown or blank zone id makes `ZoneId.of` throw. The device zone is
                        // then used instead, so a bad zone never aborts the sync.
                        val providerZone = runCatching {
                            ZoneId.of(serverInfo?.optString("timezone").orEmpty())
                        }.getOrDefault(ZoneId.systemDefault())
                        runCatching {
                            LocalDateTime.parse(timeNow.trim(), formatter)
                                .atZone(providerZone)
                                .toInstant()
                                .toEpochMilli()
                        }.getOrDefault(0L)
                    }
                } else {
                    payloadServerTime
                }
                // The `Date` header wins whenever it parsed to a positive value. If both sources
                // fail, `serverMillis` is 0, and that 0 is handed to `syncTo`.
                val serverMillis = response.httpDateMillis.takeIf { it > 0L } ?: timeNoteServerTime
                val accepted = DORVONOClock.syncTo(serverMillis, false)
                post {
                    onResult(
                        accepted,
                        if (accepted) "Guide clock synchronized" else "Provider clock unavailable"
                    )
                }
            } catch (e: Exception) {
                post { onResult(false, "Provider clock unavailable: ${e.message ?: "Unknown error"}") }
            }
        }.start()
    }

    /**
     * Builds a `ProviderAccountInfo` from `user_info`. A missing `user_info` throws, which reaches
     * the callback as `false`, `null` and a message. The logged-in rule matches `testConnection`.
     */
    fun getAccountInfo(
        provider: ProviderConfig,
        onResult: (Boolean, ProviderAccountInfo?, String) -> Unit
    ) {
        Thread {
            try {
                val json = JSONObject(requestText(apiUrl(provider.serverUrl, provider.username, provider.password)))
                val userInfo = json.optJSONObject("user_info")
                    ?: error("Provider did not return account information")
                val authValue = userInfo.optInt("auth", 0)
                // A blank status is filled from `auth`: "Active" when `auth` is 1, otherwise
                // "Unknown".
                val status = userInfo.optString("status").ifBlank {
                    if (authValue == 1) "Active" else "Unknown"
                }
                // Providers send these fields as strings or as numbers, so each is read as text
                // first with a numeric fallback. A negative connection count, or the -1 default,
                // becomes null, meaning unknown.
                val expiresSeconds = userInfo.optString("exp_date").toLongOrNull()
                    ?: userInfo.optLong("exp_date", 0L)
                val activeConnections = userInfo.optString("active_cons").toIntOrNull()
                    ?: userInfo.optInt("active_cons", -1).takeIf { it >= 0 }
                val maxConnections = userInfo.optString("max_connections").toIntOrNull()
                    ?: userInfo.optInt("max_connections", -1).takeIf { it >= 0 }
                // Any `is_trial` value outside the listed spellings, including a missing field,
                // maps to null rather than false.
                val trialRaw = userInfo.optString("is_trial").lowercase(Locale.US)
                val isTrial = when (trialRaw) {
                    "1", "true", "yes" -> true
                    "0", "false" -> false
                    else -> null
                }
                val info = ProviderAccountInfo(
                    status = status,
                    expiresAtMillis = expiresSeconds.takeIf { it > 0L }?.times(1000L),
                    activeConnections = activeConnections,
                    maxConnections = maxConnections,
                    isTrial = isTrial
                )
                val loggedIn = authValue == 1 || status.equals("Active", ignoreCase = true)
                post { onResult(loggedIn, info, "Account information loaded") }
            } catch (e: Exception) {
                post {
                    onResult(
                        false,
                        null,
                        "Account information unavailable: ${e.message ?: "Unknown error"}"
                    )
                }
            }
        }.start()
    }

    /**
     * Fetches live categories and then live streams, each with one retry. The streams call gets a
     * 60-second read timeout because that list is usually large. Categories with a blank id or
     * name are dropped. Channels whose category is blank are filed under "other".
     */
    fun loadLiveCatalog(provider: ProviderConfig, onResult: (Boolean, List<TvCategory>, List<TvChannel>, String) -> Unit) {
        Thread {
            try {
                val categoriesResponse = requestTextWithRetry(apiUrl(provider.serverUrl, provider.username, provider.password, "get_live_categories"))
                // A JSON object in place of the expected array is an error report from the
                // provider, and it throws with a readable message.
                val categories = parseCatalogArrayResponse(categoriesResponse, "live categories")
                val categoryMap = linkedMapOf<String, String>()
                val categoryRows = mutableListOf<TvCategory>()
                for (i in 0 until categories.length()) {
                    val obj = categories.optJSONObject(i) ?: continue
                    val id = obj.optString("category_id")
                    val name = obj.optString("category_name")
                    if (id.isBlank() || name.isBlank()) continue
                    categoryRows += TvCategory(id, name)
                    // The insertion-ordered map lets each channel look up its category name by id.
                    // A channel whose category id is not in the map gets the name "Other".
                    categoryMap[id] = name
                }

                val streamsResponse = requestTextWithRetry(
                    apiUrl(provider.serverUrl, provider.username, provider.password, "get_live_streams"),
                    readTimeoutMs = 60000
                )
                val streams = parseCatalogArrayResponse(streamsResponse, "live channels")
                val channels = mutableListOf<TvChannel>()
                for (i in 0 until streams.length()) {
                    val obj = streams.optJSONObject(i) ?: continue
                    val streamId = obj.optString("stream_id")
                    val name = obj.optString("name")
                    val categoryId = obj.optString("category_id").ifBlank { "other" }
                    if (streamId.isBlank() || name.isBlank()) continue
                    channels += TvChannel(
                        providerId = provider.id,
                        id = streamId,
                        name = name,
                        groupId = categoryId,
                        groupName = categoryMap[categoryId] ?: "Other",
                        iconUrl = obj.optString("stream_icon"),
                        streamUrl = buildLiveStreamUrl(provider.serverUrl, provider.username, provider.password, streamId),
                        epgId = obj.optString("epg_channel_id").ifBlank { name },
                        archiveEnabled = obj.optInt("tv_archive", 0) == 1,
                        catchupDays = obj.optInt("tv_archive_duration", 0)
                    )
                }
                // Channels without a known category need an "Other" category to show up under
                if (channels.any { it.groupId == "other" } && categoryRows.none { it.id == "other" }) {
                    categoryRows += TvCategory("other", "Other")
                }
                post { onResult(true, categoryRows, channels, "${channels.size} channels loaded") }
            } catch (e: Exception) {
                post { onResult(false, emptyList(), emptyList(), "Unable to load channels: ${e.message ?: "Unknown error"}") }
            }
        }.start()
    }

    /**
     * Tries the short EPG action and then the simple data table. The first call that parses to a
     * non-empty list wins.
     */
    fun getShortEpg(provider: ProviderConfig, channel: TvChannel, limit: Int = 12, onResult: (Boolean, List<EpgProgram>, String) -> Unit) {
        getShortEpgBounded(provider, channel, limit, startupBounded = false, onResult = onResult)
    }

    /**
     * Startup variant. It tries only `get_short_epg`, which bounds the wait to one request with
     * the shorter timeouts below.
     */
    fun getStartupShortEpg(
        provider: ProviderConfig,
        channel: TvChannel,
        limit: Int = 12,
        onResult: (Boolean, List<EpgProgram>, String) -> Unit
    ) {
        getShortEpgBounded(provider, channel, limit, startupBounded = true, onResult = onResult)
    }

    // When startupBounded is set only the short EPG action is tried
    private fun getShortEpgBounded(
        provider: ProviderConfig,
        channel: TvChannel,
        limit: Int = 12,
        startupBounded: Boolean = false,
        onResult: (Boolean, List<EpgProgram>, String) -> Unit
    ) {
        Thread {
            // The limit is clamped to the range 1 to 50. For example, 100 becomes "50" and 0
            // becomes "1".
            val boundedLimit = limit.coerceIn(1, 50).toString()
            val requests = listOf(
                "get_short_epg" to mapOf("stream_id" to channel.id, "limit" to boundedLimit),
                "get_simple_data_table" to mapOf("stream_id" to channel.id)
            )
            val attemptedRequests = if (startupBounded) requests.take(1) else requests
            var lastError = "No guide data"
            var sawEmptyResult = false

            for ((action, extra) in attemptedRequests) {
                try {
                    // Guide calls use tighter timeouts than the catalog calls. They also pass a
                    // 512 K character cap to the reader, so one channel's guide cannot tie up the
                    // thread for long.
                    val response = requestText(
                        apiUrl(provider.serverUrl, provider.username, provider.password, action, extra),
                        connectTimeoutMs = 4_000,
                        readTimeoutMs = 8_000,
                        maxChars = 512 * 1024
                    )
                    val parsed = parseEpgResponse(response, channel)
                    // This flag is set once any action returned a body that parsed without an
                    // exception, even an empty one. That is what separates the case "provider has
                    // no guide" from "every request failed".
                    sawEmptyResult = true
                    Log.i(TAG, "GUIDE_EPG_HTTP key=${channel.key} action=$action parsed=${parsed.size} responseChars=${response.length}")
                    if (parsed.isEmpty()) {
                        lastError = "$action returned no guide data"
                        continue
                    }
                    val source = if (action == "get_short_epg") "short EPG" else "simple EPG"
                    post { onResult(true, parsed, "Guide loaded ($source)") }
                    // Returning from the thread lambda skips the remaining fallback action and the
                    // summary callbacks below.
                    return@Thread
                } catch (error: Exception) {
                    Log.i(TAG, "GUIDE_EPG_HTTP_ERROR key=${channel.key} action=$action type=${error.javaClass.simpleName}")
                    lastError = "$action: ${error.message ?: "Unknown error"}"
                }
            }

            // If at least one action parsed cleanly but none had listings, the callback reports
            // success with an empty list. Only when every attempt threw does it report failure
            // with the last error.
            if (sawEmptyResult) {
                post { onResult(true, emptyList(), "No guide data") }
            } else {
                post { onResult(false, emptyList(), "Unable to load guide: $lastError") }
            }
        }.start()
    }

    /**
     * Accepts `epg_listings` at the top level or under `data`. If neither is present, an empty
     * array is used, so the result is an empty list rather than an exception.
     */
    private fun parseEpgResponse(response: String, channel: TvChannel): List<EpgProgram> {
        val json = JSONObject(response)
        val listings = json.optJSONArray("epg_listings")
            ?: json.optJSONObject("data")?.optJSONArray("epg_listings")
            ?: JSONArray()
        val parsed = mutableListOf<EpgProgram>()
        for (i in 0 until listings.length()) {
            val p = listings.optJSONObject(i) ?: continue
            // Epoch seconds from `*_timestamp` are preferred. Otherwise the text date is parsed in
            // the device zone and divided back into seconds. A text that does not parse gives 0,
            // which the check below rejects.
            val start = p.optString("start_timestamp").toLongOrNull()
                ?: parseXtreamDate(p.optString("start")) / 1000L
            val stop = p.optString("stop_timestamp").toLongOrNull()
                ?: parseXtreamDate(p.optString("end").ifBlank { p.optString("stop") }) / 1000L
            // Drops entries without a usable start, and entries whose stop is not after the start.
            // For example, a start of 1000 with a stop of 1000 is skipped.
            if (start <= 0L || stop <= start) continue
            parsed += EpgProgram(
                channelKey = channel.key,
                title = decodePossiblyBase64(p.optString("title")).ifBlank { "Program" },
                description = decodePossiblyBase64(p.optString("description")),
                startMillis = start * 1000L,
                endMillis = stop * 1000L
            )
        }
        // Entries are sorted by start time because providers do not guarantee the order.
        return parsed.sortedBy { it.startMillis }
    }

    /**
     * The same flow serves movies and series. Only the action names and the id field differ.
     * Categories are parsed from a fully buffered string, while the item list is streamed.
     */
    fun loadVodCatalog(
        provider: ProviderConfig,
        kind: VodKind,
        onResult: (Boolean, List<VodCategory>, List<VodItem>, String) -> Unit
    ) {
        Thread {
            try {
                val categoryAction = if (kind == VodKind.MOVIE) "get_vod_categories" else "get_series_categories"
                val streamAction = if (kind == VodKind.MOVIE) "get_vod_streams" else "get_series"
                val categoriesJson = JSONArray(requestText(apiUrl(provider.serverUrl, provider.username, provider.password, categoryAction)))
                val categoryRows = mutableListOf<VodCategory>()
                for (i in 0 until categoriesJson.length()) {
                    val obj = categoriesJson.optJSONObject(i) ?: continue
                    val id = obj.optString("category_id")
                    val name = obj.optString("category_name")
                    if (id.isNotBlank() && name.isNotBlank()) categoryRows += VodCategory(id, name)
                }

                val items = requestVodItemsStreaming(
                    url = apiUrl(provider.serverUrl, provider.username, provider.password, streamAction),
                    provider = provider,
                    kind = kind
                )
                val artworkCount = items.count { it.coverUrl.isNotBlank() }
                Log.i(
                    TAG,
                    "VOD_ARTWORK kind=${kind.name} total=${items.size} withArtwork=$artworkCount missing=${items.size - artworkCount}"
                )
                post {
                    onResult(
                        true,
                        categoryRows,
                        items,
                        "${items.size} ${if (kind == VodKind.MOVIE) "movies" else "series"} loaded"
                    )
                }
            } catch (e: OutOfMemoryError) {
                post {
                    onResult(
                        false,
                        emptyList(),
                        emptyList(),
                        "Catalog is too large for this device. Please try again."
                    )
                }
            } catch (e: Exception) {
                post { onResult(false, emptyList(), emptyList(), "Unable to load catalog: ${e.message ?: "Unknown error"}") }
            }
        }.start()
    }

    fun loadMovieDetails(provider: ProviderConfig, movieId: String, onResult: (Boolean, VodDetails?, String) -> Unit) {
        Thread {
            try {
                // `info`, `movie_data` and the top-level object are searched in that order.
                // Missing sections become empty objects, so lookups in them simply find nothing.
                val json = JSONObject(requestText(apiUrl(provider.serverUrl, provider.username, provider.password, "get_vod_info", mapOf("" to movieId))))
                val info = json.optJSONObject("info") ?: JSONObject()
                val movieData = json.optJSONObject("movie_data") ?: JSONObject()
                val sources = listOf(info, movieData, json)
                // `first` returns the value of the first key that has a usable value in the first
                // source that has any such key. For example, if `info` holds `plot` but not
                // `description`, the plot is used before `movie_data.description` is looked at.
                // For an array, its first non-blank element is taken. Blank values and the literal
                // text "null" count as missing.
                fun first(vararg keys: String): String = sources.firstNotNullOfOrNull { source ->
                    keys.firstNotNullOfOrNull { key ->
                        source.opt(key)?.let { raw ->
                            when (raw) {
                                is String -> raw.trim()
                                is JSONArray -> (0 until raw.length()).mapNotNull {
                                    raw.optString(it).trim().takeIf { value -> value.isNotBlank() }
                                }.firstOrNull()
                                else -> source.optString(key).trim()
                            }?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
                        }
                    }
                }.orEmpty()
                val coverRaw = first(
                    "movie_image",
                    "cover_big",
                    "cover",
                    "stream_icon",
                    "poster",
                    "poster_path",
                    "backdrop_path"
                )
                val details = VodDetails(
                    description = first("description", "plot", "overview"),
                    cast = first("cast", "actors"),
                    director = first("director"),
                    genre = first("genre"),
                    releaseDate = first("releasedate", "release_date"),
                    rating = first("rating", ""),
                    duration = first("duration", "episode_run_time"),
                    coverUrl = normalizeArtworkUrl(provider.serverUrl, coverRaw)
                )
                post { onResult(true, details, "Movie details loaded") }
            } catch (e: Exception) {
                // The failure path still passes an empty `VodDetails`, so callers receive a
                // non-null object even on error.
                post { onResult(false, VodDetails(), "Movie details unavailable") }
            }
        }.start()
    }

    /**
     * `episodes` is an object keyed by season. Each value is an array of episode objects. The
     * episodes are flattened into one list sorted by season and then episode.
     */
    fun loadSeriesEpisodes(provider: ProviderConfig, seriesId: String, onResult: (Boolean, List<SeriesEpisode>, String) -> Unit) {
        Thread {
            try {
                val json = JSONObject(requestText(apiUrl(provider.serverUrl, provider.username, provider.password, "get_series_info", mapOf("series_id" to seriesId))))
                val episodesObject = json.optJSONObject("episodes") ?: JSONObject()
                val output = mutableListOf<SeriesEpisode>()
                val keys = episodesObject.keys()
                while (keys.hasNext()) {
                    val seasonKey = keys.next()
                    // A season key that is not numeric is counted as season 0.
                    val season = seasonKey.toIntOrNull() ?: 0
                    val array = episodesObject.optJSONArray(seasonKey) ?: continue
                    for (i in 0 until array.length()) {
                        val obj = array.optJSONObject(i) ?: continue
                        val id = obj.optString("")
                        if (id.isBlank()) continue
                        val extension = obj.optString("container_extension").ifBlank { "" }
                        // When `episode_num` is missing, the position within the season array plus
                        // one is used. For example, the third entry becomes episode 3.
                        val episode = obj.optInt("episode_num", i + 1)
                        val title = obj.optString("title").ifBlank { "Episode $episode" }
                        output += SeriesEpisode(
                            id = id,
                            name = title,
                            season = season,
                            episode = episode,
                            streamUrl = buildSeriesUrl(provider.serverUrl, provider.username, provider.password, id, extension),
                            extension = extension
                        )
                    }
                }
                output.sortWith(compareBy<SeriesEpisode> { it.season }.thenBy { it.episode })
                post { onResult(true, output, "${output.size} episodes loaded") }
            } catch (e: Exception) {
                post { onResult(false, emptyList(), "Unable to load episodes: ${e.message ?: "Unknown error"}") }
            }
        }.start()
    }

    /**
     * Returns null for channels without archive support. Otherwise it builds a `/timeshift/` URL
     * from the program's duration in minutes and its local start time.
     */
    fun buildCatchupUrl(provider: ProviderConfig, channel: TvChannel, program: EpgProgram): String? {
        if (!channel.archiveEnabled) return null
        // The duration is rounded down to whole minutes with a minimum of 1. For example, 20:00 to
        // 20:45 gives 45, and a 30-second program gives 1.
        val durationMinutes = ((program.endMillis - program.startMillis) / 60_000L).coerceAtLeast(1L)
        // The start time is formatted in the device zone as `yyyy-MM-dd:HH-mm`. For example, 20:05
        // on a given day becomes `…:20-05`.
        val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm", Locale.US).withZone(ZoneId.systemDefault())
        val time = formatter.format(Instant.ofEpochMilli(program.startMillis))
        val base = provider.serverUrl.trim()
        // Path segments are encoded with `Uri.encode`, not `URLEncoder`, so spaces become `%20`
        // rather than `+`.
        return "$base/timeshift/${Uri.encode(provider.username.trim())}/${Uri.encode(provider.password)}/$durationMinutes/$time/${Uri.encode(channel.id)}"
    }

    fun buildXmlTvUrl(provider: ProviderConfig): String {
        return "${provider.serverUrl.trim()}${encode(provider.username.trim())}&password=${encode(provider.password)}"
    }

    fun buildLiveStreamUrl(serverUrl: String, username: String, password: String, streamId: String): String {
        return "${serverUrl.trim()}/live/${Uri.encode(username.trim())}/${Uri.encode(password)}/${Uri.encode(streamId.trim())}"
    }

    private fun buildMovieUrl(serverUrl: String, username: String, password: String, streamId: String, extension: String): String {
        val base = serverUrl.trim()
        return "$base/movie/${Uri.encode(username.trim())}/${Uri.encode(password)}/${Uri.encode(streamId)}.${extension.ifBlank { "" }}"
    }

    private fun buildSeriesUrl(serverUrl: String, username: String, password: String, episodeId: String, extension: String): String {
        val base = serverUrl.trim()
        return "$base/series/${Uri.encode(username.trim())}/${Uri.encode(password)}/${Uri.encode(episodeId)}.${extension.ifBlank { "" }}"
    }

    /**
     * Builds the API query from the trimmed base URL and the encoded username and password. After
     * those come the optional action and any extra pairs, all joined with `&`. For example, an
     * action of `get_live_streams` gives
     * `base/player_api.php?username=u&password=p&action=get_live_streams`.
     */
    private fun apiUrl(
        serverUrl: String,
        username: String,
        password: String,
        action: String? = null,
        extra: Map<String, String> = emptyMap()
    ): String {
        val base = serverUrl.trim()
        val params = mutableListOf("username=${encode(username.trim())}", "password=${encode(password)}")
        if (!action.isNullOrBlank()) params += "action=${encode(action)}"
        extra.forEach { (key, value) -> params += "${encode(key)}=${encode(value)}" }
        return "$base/player_api.php?${params.joinToString("&")}"
    }

    /**
     * This is form encoding, which is suitable for query values. A space becomes `+`.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Full `http` and `https` URLs pass through unchanged. A scheme-relative `//cdn/x.jpg` takes
     * the provider's scheme, or `http` if none can be parsed. Paths are joined to the base, for
     * example `/img/a.png` becomes `base/img/a.png` and `a.png` becomes `base/a.png`.
     */
    private fun normalizeArtworkUrl(serverUrl: String, raw: String): String {
        val value = raw.trim()
        if (value.isBlank() || value.equals("null", ignoreCase = true)) return ""
        if (value.startsWith("http://", true) || value.startsWith("https://", true)) return value
        val base = serverUrl.trim()
        return when {
            value.startsWith("//") -> {
                val scheme = runCatching { Uri.parse(base).scheme }.getOrNull().orEmpty().ifBlank { "http" }
                "$scheme:$value"
            }
            value.startsWith('/') -> "$base$value"
            else -> "$base/$value"
        }
    }

    // Streams the catalog array so large VOD lists are not held in memory as one string
    private fun requestVodItemsStreaming(
        url: String,
        provider: ProviderConfig,
        kind: VodKind,
        connectTimeoutMs: Int = 12_000,
        readTimeoutMs: Int = 35_000
    ): List<VodItem> {
        // Each request opens its own connection, and the finally block below disconnects it, even
        // when parsing throws.
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            instanceFollowRedirects = true
            connectTimeout = connectTimeoutMs
            readTimeout = readTimeoutMs
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "")
        }
        try {
            val code = connection.responseCode
            // A non-2xx status throws before the body is read.
            if (code !in 200..299) error("HTTP $code")
            val output = mutableListOf<VodItem>()
            JsonReader(connection.inputStream.bufferedReader(StandardCharsets.UTF_8)).use { reader ->
                reader.isLenient = true
                if (reader.peek() != JsonToken.BEGIN_ARRAY) error("Unexpected VOD catalog response")
                reader.beginArray()
                while (reader.hasNext()) {
                    // Array elements that are not objects are skipped whole, so one malformed
                    // entry does not stop the parse.
                    if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                        reader.beginObject()
                        var streamId = ""
                        var seriesId = ""
                        var name = ""
                        var categoryId = ""
                        var coverRaw = ""
                        var extension = ""
                        while (reader.hasNext()) {
                            when (reader.nextName()) {
                                "stream_id" -> streamId = readJsonScalar(reader)
                                "series_id" -> seriesId = readJsonScalar(reader)
                                "name" -> name = readJsonScalar(reader)
                                "category_id" -> categoryId = readJsonScalar(reader)
                                "stream_icon", "cover", "movie_image", "cover_big", "poster", "poster_path" -> {
                                    val value = readJsonScalar(reader)
                                    // The first non-blank artwork field in the object's own key
                                    // order wins. Later artwork keys are read, so the reader
                                    // advances, but their values are ignored.
                                    if (coverRaw.isBlank() && value.isNotBlank()) coverRaw = value
                                }
                                "container_extension" -> extension = readJsonScalar(reader).ifBlank { "" }
                                else -> reader.skipValue()
                            }
                        }
                        reader.endObject()
                        // Movies are identified by `stream_id` and series by `series_id`. Entries
                        // without an id or a name are dropped.
                        val id = if (kind == VodKind.MOVIE) streamId else seriesId
                        if (id.isNotBlank() && name.isNotBlank()) {
                            output.add(
                                VodItem(
                                    providerId = provider.id,
                                    id = id,
                                    name = name,
                                    categoryId = categoryId,
                                    coverUrl = normalizeArtworkUrl(provider.serverUrl, coverRaw),
                                    kind = kind,
                                    streamUrl = if (kind == VodKind.MOVIE) {
                                        buildMovieUrl(provider.serverUrl, provider.username, provider.password, streamId, extension)
                                    } else {
                                        ""
                                    }
                                )
                            )
                        }
                    } else {
                        reader.skipValue()
                    }
                }
                reader.endArray()
            }
            return output
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Reads one value as text. Numbers keep their exact text, for example 12345 gives "12345".
     * Booleans become "true" or "false". Null, objects and arrays are consumed and give an empty
     * string, which keeps the reader positioned correctly.
     */
    private fun readJsonScalar(reader: JsonReader): String {
        return when (reader.peek()) {
            JsonToken.NULL -> {
                reader.nextNull()
                ""
            }
            JsonToken.STRING -> reader.nextString()
            JsonToken.NUMBER -> reader.nextString()
            JsonToken.BOOLEAN -> reader.nextBoolean().toString()
            else -> {
                reader.skipValue()
                ""
            }
        }
    }

    /**
     * Makes at least one attempt. After a failure that still has attempts left, it waits 900 ms
     * times the attempt number. With the default of 2 attempts, the first failure waits 900 ms and
     * the second failure rethrows its exception without waiting.
     */
    private fun requestTextWithRetry(
        url: String,
        attempts: Int = 2,
        connectTimeoutMs: Int = 15_000,
        readTimeoutMs: Int = 45_000
    ): String {
        val totalAttempts = attempts.coerceAtLeast(1)
        var lastError: Exception? = null
        repeat(totalAttempts) { index ->
            try {
                return requestText(
                    url,
                    connectTimeoutMs = connectTimeoutMs,
                    readTimeoutMs = readTimeoutMs
                )
            } catch (error: Exception) {
                lastError = error
                if (index < attempts - 1) Thread.sleep(900L * (index + 1))
            }
        }
        throw lastError ?: IllegalStateException("Provider request failed")
    }

    /**
     * A top-level array is the only success shape. A JSON object is read as an error report, and
     * its `error`, `message` or `detail` text is turned into a message. Any other shape throws as
     * unexpected.
     */
    private fun parseCatalogArrayResponse(response: String, label: String): JSONArray {
        val trimmed = response.trim()
        if (trimmed.isBlank()) error("Provider returned an empty $label response")
        if (trimmed.startsWith("[")) return JSONArray(trimmed)
        if (!trimmed.startsWith("{")) error("Unexpected provider $label response")
        val json = JSONObject(trimmed)
        val detail = listOf("error", "message", "detail")
            .mapNotNull { key -> json.optString(key).trim().takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) } }
            .firstOrNull()
            .orEmpty()
        val friendly = when {
            // Any detail that mentions "database" is collapsed into one generic message instead of
            // showing the provider's raw text.
            detail.contains("database", ignoreCase = true) -> "Provider database error"
            detail.isNotBlank() -> "Provider error: $detail"
            else -> "Provider returned an error response"
        }
        Log.w(TAG, "XTREAM_CATALOG_ERROR label=$label status=${json.opt("status")} detail=$friendly")
        error(friendly)
    }

    private fun requestTextAndDate(
        url: String,
        connectTimeoutMs: Int = 12_000,
        readTimeoutMs: Int = 35_000
    ): ClockHttpResponse {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            instanceFollowRedirects = true
            connectTimeout = connectTimeoutMs
            readTimeout = readTimeoutMs
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "")
        }
        try {
            val code = connection.responseCode
            if (code !in 200..299) error("HTTP $code")
            // `getHeaderFieldDate` returns 0 when the `Date` header is missing or cannot be
            // parsed. The caller treats 0 as absent.
            val dateMillis = connection.getHeaderFieldDate("Date", 0L).coerceAtLeast(0L)
            val body = connection.inputStream.bufferedReader(StandardCharsets.UTF_8).use {
                it.readText()
            }
            return ClockHttpResponse(body, dateMillis)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Pairs the response body with the server's `Date` header in epoch milliseconds, which is 0
     * when the header is unavailable.
     */
    private data class ClockHttpResponse(
        val body: String,
        val httpDateMillis: Long
    )

    /**
     * Shared GET helper for small JSON responses. A non-2xx status throws as "HTTP code". The body
     * is read in UTF-8 through `readBoundedText` with the given `maxChars`.
     */
    private fun requestText(
        url: String,
        connectTimeoutMs: Int = 12_000,
        readTimeoutMs: Int = 35_000,
        maxChars: Int = Int.MAX_VALUE
    ): String {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            instanceFollowRedirects = true
            connectTimeout = connectTimeoutMs
            readTimeout = readTimeoutMs
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "")
        }
        return try {
            val code = connection.responseCode
            if (code !in 200..299) error("HTTP $code")
            connection.inputStream.bufferedReader(StandardCharsets.UTF_8)
                .use { reader -> readBoundedText(reader, maxChars) }
        } finally {
            connection.disconnect()
        }
    }

    private fun decodePossiblyBase64(raw: String): String {
        val value = raw.trim()
        if (value.isBlank()) return ""
        return try {
            val bytes = Base64.decode(value, Base64.DEFAULT)
            // The strict decoder throws on bytes that are no UTF-8, so plain text that happens to be
            // valid Base64 (such as "News") stays as it is.
            val decoded = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString().trim()
            // Decoded text is accepted only if it is non-blank and contains no control characters
            // other than newline, carriage return and tab. Otherwise the original text is kept,
            // since binary-looking output means the input was not Base64.
            if (decoded.isNotBlank() && decoded.all { it == '\n' || it == '\r' || it == '\t' || !Character.isISOControl(it) }) decoded else value
        } catch (_: Exception) {
            value
        }
    }

    /**
     * Parses `yyyy-MM-dd HH:mm:ss` in the device zone and returns epoch milliseconds. Blank or
     * unparseable text returns 0.
     */
    private fun parseXtreamDate(raw: String): Long {
        if (raw.isBlank()) return 0L
        return try {
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US)
            val parsed = LocalDateTime.parse(raw.trim(), formatter)
            parsed.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        } catch (_: Exception) {
            0L
        }
    }

    /**
     * Each callback is posted to the main looper, so UI code can run directly inside the
     * callbacks.
     */
    private fun post(block: () -> Unit) = Handler(Looper.getMainLooper()).post(block)

    private const val TAG = ""
}
