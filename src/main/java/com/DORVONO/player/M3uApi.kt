/*
 * Downloads an M3U playlist on a background thread, parses it into channels and categories, and
 * builds catch-up stream URLs from channel templates. The parser reads lines in order and keeps
 * per-entry state. An #EXTINF line opens an entry, and #EXTVLCOPT and #EXTHTTP lines add options
 * to it. The next non-comment line is the stream URL, which closes the entry and clears that
 * state. Every callback is delivered through the main looper, so callers may touch UI directly.
 * Channel and group ids are SHA-1 hex digests, so the same input always yields the same id.
 */
package com.DORVONO.player

import android.os.Handler
import android.os.Looper
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

object M3uApi {
    /**
     * Reports success only if the playlist parses and holds at least one channel; the provider id
     * is a fixed placeholder.
     */
    fun testConnection(url: String, onResult: (Boolean, String) -> Unit) {
        loadPlaylist("test", url) { ok, result, message ->
            post { onResult(ok && result.channels.isNotEmpty(), message) }
        }
    }

    fun loadPlaylist(providerId: String, url: String, onResult: (Boolean, M3uLoadResult, String) -> Unit) {
        // Network I/O runs off the main thread; every exit path reports through post.
        Thread {
            var connection: HttpURLConnection? = null
            try {
                val playlistUrl = url.trim()
                connection = (URL(playlistUrl).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    instanceFollowRedirects = true
                    connectTimeout = 12_000
                    readTimeout = 25_000
                    setRequestProperty("User-Agent", "DORVONO/1.0")
                    setRequestProperty("Accept", "audio/x-mpegurl,application/vnd.apple.mpegurl,text/plain,*/*")
                }
                val status = connection.responseCode
                // Any non-2xx status ends the load here, before the body is read.
                if (status !in 200..299) {
                    post { onResult(false, M3uLoadResult(emptyList(), emptyList()), "Playlist server error: $status") }
                    return@Thread
                }
                val reader = BufferedReader(InputStreamReader(connection.inputStream))
                val header = reader.readLine()?.trim().orEmpty()
                // The first line must be the #EXTM3U header, so a page such as HTML with status
                // 200 is rejected.
                if (!header.startsWith("#EXTM3U", ignoreCase = true)) {
                    post { onResult(false, M3uLoadResult(emptyList(), emptyList()), "The URL did not return an M3U playlist.") }
                    return@Thread
                }
                // The header's x-tvg-url wins, with url-tvg as the fallback; the result stays
                // empty if neither is present.
                val discoveredEpgUrl = extractHeaderAttribute(header, "x-tvg-url")
                    .ifBlank { extractHeaderAttribute(header, "url-tvg") }

                val channels = mutableListOf<TvChannel>()
                // Options from #EXTVLCOPT / #EXTHTTP lines apply to the next stream entry.
                var pendingInfo: String? = null
                var pendingCatchupSource = ""
                var pendingSubtitleUrl = ""
                var pendingUserAgent = ""
                var pendingReferrer = ""

                reader.forEachLine { rawLine ->
                    val line = rawLine.trim()
                    when {
                        line.startsWith("#EXTINF", ignoreCase = true) -> {
                            // Starting a new entry discards options left over from lines before
                            // it, so options only count when they sit between #EXTINF and the URL.
                            pendingInfo = line
                            pendingCatchupSource = ""
                            pendingSubtitleUrl = ""
                            pendingUserAgent = ""
                            pendingReferrer = ""
                        }

                        line.startsWith("#EXTVLCOPT", ignoreCase = true) -> {
                            // For "#EXTVLCOPT:http-user-agent=Foo" the key is "http-user-agent"
                            // and the value is "Foo". Without a colon or "=" the key is empty and
                            // nothing is set.
                            val option = line.substringAfter(":", "")
                            val key = option.substringBefore("=", "").trim().lowercase()
                            val value = line.substringAfter("=", "").trim()
                            when (key) {
                                "catchup-source" -> pendingCatchupSource = value
                                "sub-file", "subtitle" -> pendingSubtitleUrl = value
                                "http-user-agent" -> pendingUserAgent = value
                                "http-referrer", "http-referer" -> pendingReferrer = value
                            }
                        }

                        line.startsWith("#EXTHTTP:", ignoreCase = true) -> {
                            // The JSON follows the first colon; malformed JSON is ignored and
                            // leaves the pending values as they were.
                            runCatching {
                                val json = JSONObject(line.substringAfter(":"))
                                json.optString("User-Agent").takeIf { it.isNotBlank() }?.let { pendingUserAgent = it }
                                val http = json.optString("Referer").ifBlank { json.optString("Referrer") }
                                    .takeIf { it.isNotBlank() }
                                if (http != null) pendingReferrer = http
                            }
                        }

                        // This must stay after the specific tags, because it drops every other
                        // comment line and blank line.
                        line.isBlank() || line.startsWith("#") -> Unit

                        // A URL line with no pending #EXTINF falls through every branch and is
                        // ignored.
                        pendingInfo != null -> {
                            val info = pendingInfo.orEmpty()
                            // For `#EXTINF:-1 group-title="News",News One, Late` the name is
                            // "News One, Late": it follows the first comma outside quoted values,
                            // and attributes come from the part before it. Without a comma no
                            // attributes are parsed.
                            var quoted = false
                            val comma = info.indexOfFirst { if (it == '"') quoted = !quoted; it == ',' && !quoted }
                            val name = info.substring(comma + 1).trim().ifBlank { "Channel" }
                            val attrs = parseAttributes(info.take(comma.coerceAtLeast(0)))
                            val groupName = attrs["group-title"].orEmpty().ifBlank { "Other" }
                            val epgId = attrs["tvg-id"].orEmpty()
                            val logoUrl = attrs["tvg-logo"].orEmpty()
                            // "7.5" becomes 7; a missing or non-numeric value gives 0.
                            val timeShiftDays = attrs["catchup-days"].orEmpty().toDoubleOrNull()?.toInt() ?: 0
                            // Attributes on the #EXTINF line take precedence over
                            // #EXTVLCOPT/#EXTHTTP values for catch-up, subtitle, user agent and
                            // referrer.
                            val catchupSource = attrs["catchup-source"].orEmpty().ifBlank { pendingCatchupSource }
                            val subtitleUrl = attrs["sub-file"].orEmpty()
                                .ifBlank { attrs["subtitle"].orEmpty() }
                                .ifBlank { attrs["tvg-subtitle"].orEmpty() }
                                .ifBlank { pendingSubtitleUrl }
                            val userAgent = attrs["http-user-agent"].orEmpty()
                                .ifBlank { attrs["user-agent"].orEmpty() }
                                .ifBlank { pendingUserAgent }
                            val referrer = attrs["http-referrer"].orEmpty()
                                .ifBlank { attrs["http-referer"].orEmpty() }
                                .ifBlank { pendingReferrer }
                            val streamUrl = resolveUrl(playlistUrl, line)
                            channels += TvChannel(
                                providerId = providerId,
                                id = sha1("$name|$streamUrl|$epgId"),
                                name = name,
                                groupId = sha1(groupName),
                                groupName = groupName,
                                iconUrl = logoUrl,
                                streamUrl = streamUrl,
                                epgId = epgId.ifBlank { name },
                                subtitleUrls = if (subtitleUrl.isBlank()) emptyList() else listOf(resolveUrl(playlistUrl, subtitleUrl)),
                                userAgent = userAgent,
                                referer = referrer,
                                catchupDays = timeShiftDays,
                                catchupSource = if (catchupSource.isBlank()) "" else resolveUrl(playlistUrl, catchupSource),
                                archiveEnabled = !attrs["catchup"].isNullOrBlank() || timeShiftDays > 0 || catchupSource.isNotBlank()
                            )
                            // Clearing the state here means each #EXTINF produces at most one
                            // channel.
                            pendingInfo = null
                            pendingCatchupSource = ""
                            pendingSubtitleUrl = ""
                            pendingUserAgent = ""
                            pendingReferrer = ""
                        }
                    }
                }

                // Channels with the same group name share one groupId, so each group yields one
                // category. Categories are sorted by name, ignoring case.
                val categories = channels
                    .groupBy { it.groupId to it.groupName }
                    .map { (key, _) -> TvCategory(key.first, key.second) }
                    .sortedBy { it.name.lowercase() }

                val result = M3uLoadResult(categories, channels, discoveredEpgUrl)
                post {
                    onResult(
                        channels.isNotEmpty(),
                        result,
                        if (channels.isEmpty()) "No channels were found in this playlist." else "${channels.size} channels loaded"
                    )
                }
            } catch (error: Exception) {
                // Failures such as a malformed URL, a timeout or an I/O error all end here with
                // empty lists.
                post { onResult(false, M3uLoadResult(emptyList(), emptyList()), "Unable to load M3U playlist: ${error.message ?: "Unknown error"}") }
            } finally {
                // Runs after the early returns too, so the connection is released on every path.
                connection?.disconnect()
            }
        }.start()
    }

    /**
     * Returns null when the channel has no template; otherwise placeholders are replaced
     * case-insensitively with Unix seconds.
     */
    fun buildCatchupUrl(channel: TvChannel, program: EpgProgram): String? {
        val template = channel.catchupSource.trim()
        if (template.isBlank()) return null

        val startSeconds = program.startMillis / 1000L
        val endSeconds = program.endMillis / 1000L
        // A program from 0 ms to 500 ms gives 0 seconds, which is raised to 1.
        val durationSeconds = ((program.endMillis - program.startMillis) / 1000L).coerceAtLeast(1L)

        return template
            .replace("{utc}", startSeconds.toString(), ignoreCase = true)
            .replace("{utcend}", endSeconds.toString(), ignoreCase = true)
            .replace("{timestamp}", startSeconds.toString(), ignoreCase = true)
            .replace("{start}", startSeconds.toString(), ignoreCase = true)
            .replace("{end}", endSeconds.toString(), ignoreCase = true)
            .replace("{duration}", durationSeconds.toString(), ignoreCase = true)
    }

    private fun extractHeaderAttribute(line: String, key: String): String {
        val attrs = parseAttributes(line)
        return attrs[key.lowercase()].orEmpty()
    }

    /**
     * Only key="value" pairs with double quotes are read. Keys are lowercased, and a repeated key
     * keeps its last value.
     */
    private fun parseAttributes(text: String): Map<String, String> {
        val result = linkedMapOf<String, String>()
        val regex = Regex("""([A-Za-z0-9_-]+)\s*=\s*"([^"]*)"""")
        regex.findAll(text).forEach { match ->
            result[match.groupValues[1].lowercase()] = match.groupValues[2]
        }
        return result
    }

    /**
     * If resolution throws, for example on an unknown scheme, the raw value is returned unchanged.
     */
    private fun resolveUrl(base: String, value: String): String = try {
        URL(URL(base), value).toString()
    } catch (_: Exception) {
        value
    }

    /**
     * Produces 40 lowercase hex characters, two per digest byte.
     */
    private fun sha1(value: String): String {
        val digest = MessageDigest.getInstance("SHA-1").digest(value.toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun post(block: () -> Unit) {
        // Each call creates a new Handler on the main looper.
        Handler(Looper.getMainLooper()).post { block() }
    }
}
