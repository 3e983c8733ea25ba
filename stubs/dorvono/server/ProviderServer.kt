// Stand-in for the IPTV provider servers the app talks to, which can't be had here: an Xtream Codes server
// (player_api.php, live/movie/series/timeshift streams, the XMLTV guide at the URL XtreamApi.buildXmlTvUrl
// makes), an M3U playlist with its XMLTV guide, and a Stalker (MAG) portal. It is written from the requests
// and the parsing of XtreamApi, M3uApi, StalkerApi, XmlTvApi, GuidePrefetch, RecordingService and
// LocalTimeShiftSession, answering the names those clients really send and read, blank ones included. Every
// answer is computed from catalog.json (accounts, categories, channels, movies, series) and the request:
// programmes are laid out in slots around the current time, and streams are MPEG-TS made by TransportStream.
// It listens on 127.0.0.1: `main(arrayOf(port))` from the command line, ProviderServer.start(port) in tests.
package dorvono.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO

object ProviderServer {
    /** The data file, relative to the project directory (where Maven and the README's command run). */
    val DEFAULT_CATALOG = File("stubs/dorvono/server/catalog.json")

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    @Volatile private var running = false
    private lateinit var catalog: Catalog
    private val stalkerTokens = ConcurrentHashMap<String, String>()
    private val files = ConcurrentHashMap<String, ByteArray>()

    /** Starts serving [catalogFile] on 127.0.0.1:[port] (0 picks a free port) and returns the port. */
    @Synchronized
    fun start(port: Int = 0, catalogFile: File = DEFAULT_CATALOG): Int {
        stop()
        catalog = Catalog.read(catalogFile)
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "provider-server").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.executor = pool
        http.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (_: Exception) {
                // The client went away mid-answer.
            } finally {
                exchange.close()
            }
        }
        running = true
        http.start()
        server = http
        executor = pool
        return http.address.port
    }

    @Synchronized
    fun stop() {
        running = false
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
        stalkerTokens.clear()
    }

    private fun handle(exchange: HttpExchange) {
        val rawPath = exchange.requestURI.rawPath.orEmpty()
        val query = parseQuery(exchange.requestURI.rawQuery)
        val host = "http://" + (exchange.requestHeaders.getFirst("Host") ?: "127.0.0.1")
        val segments = rawPath.split('/').filter { it.isNotEmpty() }.map(::decode)
        val n = segments.size
        when {
            rawPath.endsWith("/player_api.php") -> xtreamApi(exchange, query, host)
            rawPath.endsWith("/portal.php") || rawPath.endsWith("/server/load.php") -> stalker(exchange, query, host)
            n >= 4 && segments[n - 4] in setOf("live", "movie", "series") ->
                stream(exchange, segments[n - 4], catalog.account(segments[n - 3], segments[n - 2]), segments[n - 1].substringBefore('.'))
            n >= 6 && segments[n - 6] == "timeshift" ->
                catchup(exchange, catalog.account(segments[n - 5], segments[n - 4]), segments[n - 3], segments[n - 2], segments[n - 1].substringBefore('.'))
            // XtreamApi.buildXmlTvUrl: the server URL, then the user name, "&password=" and the password.
            rawPath.contains("&password=") -> {
                val user = decode(rawPath.substringBeforeLast("&password="))
                val password = decode(rawPath.substringAfterLast("&password="))
                val account = catalog.accounts.firstOrNull { it.password == password && user.endsWith(it.username) }
                if (account == null) send(exchange, 401, "text/plain", "Unauthorized") else xmltv(exchange)
            }
            segments.lastOrNull() == "playlist.m3u" -> {
                val account = catalog.account(query["username"], query["password"])
                if (account == null) send(exchange, 401, "text/plain", "Unauthorized") else playlist(exchange, account, host)
            }
            segments.lastOrNull() == "guide.xml" -> {
                if (catalog.account(query["username"], query["password"]) == null) {
                    send(exchange, 401, "text/plain", "Unauthorized")
                } else {
                    xmltv(exchange)
                }
            }
            n >= 2 && segments[n - 2] == "art" -> art(exchange, segments[n - 1])
            else -> send(exchange, 404, "text/plain", "Not found")
        }
    }

    // ---- Xtream player_api.php ----

    private fun xtreamApi(exchange: HttpExchange, query: Map<String, String>, host: String) {
        val account = catalog.account(query["username"], query["password"])
        if (account == null) {
            sendJson(exchange, mapOf("user_info" to mapOf("auth" to 0)))
            return
        }
        val now = System.currentTimeMillis()
        val answer: Any? = when (query["action"].orEmpty()) {
            "" -> mapOf(
                "user_info" to mapOf(
                    "username" to account.username,
                    "auth" to 1,
                    "status" to account.status,
                    "exp_date" to ((now / 1000L) + account.expiresInDays * 86_400L).toString(),
                    "is_trial" to if (account.trial) "1" else "0",
                    "active_cons" to account.activeConnections.toString(),
                    "max_connections" to account.maxConnections.toString()
                ),
                "server_info" to mapOf(
                    "timestamp_now" to now / 1000L,
                    "time_now" to LOCAL_TIME.format(Instant.ofEpochMilli(now)),
                    "timezone" to ZoneId.systemDefault().id
                )
            )
            "get_live_categories" -> catalog.liveCategories.map(::categoryJson)
            "get_vod_categories" -> catalog.movieCategories.map(::categoryJson)
            "get_series_categories" -> catalog.seriesCategories.map(::categoryJson)
            "get_live_streams" -> catalog.channels.mapIndexed { index, channel ->
                mapOf(
                    "num" to index + 1,
                    "name" to channel.name,
                    "stream_id" to channel.id.toInt(),
                    "stream_icon" to "$host/art/${channel.id}.png",
                    "epg_channel_id" to channel.epgId,
                    "category_id" to channel.category,
                    "tv_archive" to if (channel.archiveDays > 0) 1 else 0,
                    "tv_archive_duration" to channel.archiveDays
                )
            }
            "get_vod_streams" -> catalog.movies.map { movie ->
                mapOf(
                    "name" to movie.name,
                    "stream_id" to movie.id.toInt(),
                    "stream_icon" to "/art/${movie.id}.png",
                    "category_id" to movie.category,
                    "container_extension" to movie.extension
                )
            }
            "get_series" -> catalog.series.map { series ->
                mapOf(
                    "name" to series.name,
                    "series_id" to series.id.toInt(),
                    "cover" to "$host/art/${series.id}.png",
                    "category_id" to series.category
                )
            }
            // XtreamApi.loadMovieDetails names the movie id with a blank parameter name.
            "get_vod_info" -> catalog.movies.firstOrNull { it.id == query[""] }?.let { movie ->
                mapOf(
                    "info" to mapOf(
                        "movie_image" to "$host/art/${movie.id}.png",
                        "description" to movie.plot,
                        "cast" to movie.cast,
                        "director" to movie.director,
                        "genre" to movie.genre,
                        "releasedate" to movie.releaseDate,
                        "rating" to movie.rating,
                        "duration" to "%02d:%02d:%02d".format(movie.seconds / 3600, movie.seconds / 60 % 60, movie.seconds % 60)
                    ),
                    "movie_data" to mapOf("stream_id" to movie.id.toInt(), "name" to movie.name, "container_extension" to movie.extension)
                )
            } ?: emptyMap<String, Any?>()
            // Each episode's id goes under the blank key XtreamApi.loadSeriesEpisodes reads.
            "get_series_info" -> catalog.series.firstOrNull { it.id == query["series_id"] }?.let { series ->
                mapOf(
                    "info" to mapOf("name" to series.name, "plot" to series.plot, "cover" to "$host/art/${series.id}.png"),
                    "episodes" to series.seasons.mapValues { (_, episodes) ->
                        episodes.mapIndexed { index, episode ->
                            mapOf(
                                "" to episode.id,
                                "episode_num" to index + 1,
                                "title" to episode.title,
                                "container_extension" to "mp4"
                            )
                        }
                    }
                )
            } ?: emptyMap<String, Any?>()
            "get_short_epg", "get_simple_data_table" -> {
                val channel = catalog.channels.firstOrNull { it.id == query["stream_id"] }
                val all = query["action"] == "get_simple_data_table"
                val limit = query["limit"]?.toIntOrNull() ?: 4
                val programmes = channel?.let { programmes(it, now) }.orEmpty()
                    .filter { all || it.stop > now }
                    .let { if (all) it else it.take(limit) }
                mapOf("epg_listings" to programmes.map { p ->
                    mapOf(
                        "id" to "${p.channel.id}-${p.start / 1000L}",
                        "epg_id" to p.channel.epgId,
                        "title" to base64(p.title),
                        "description" to base64(p.description),
                        "start" to LOCAL_TIME.format(Instant.ofEpochMilli(p.start)),
                        "end" to LOCAL_TIME.format(Instant.ofEpochMilli(p.stop)),
                        "start_timestamp" to (p.start / 1000L).toString(),
                        "stop_timestamp" to (p.stop / 1000L).toString()
                    )
                })
            }
            else -> emptyList<Any?>()
        }
        sendJson(exchange, answer)
    }

    private fun categoryJson(category: Category) =
        mapOf("category_id" to category.id, "category_name" to category.name, "parent_id" to 0)

    // ---- Stalker portal ----

    private fun stalker(exchange: HttpExchange, query: Map<String, String>, host: String) {
        val mac = exchange.requestHeaders.getFirst("Cookie").orEmpty().split(';')
            .map { it.trim() }.firstOrNull { it.startsWith("mac=") }?.substringAfter("mac=").orEmpty()
        val action = query["action"].orEmpty()
        if (action == "handshake") {
            val token = UUID.randomUUID().toString().replace("-", "")
            stalkerTokens[token] = mac
            sendJson(exchange, mapOf("" to mapOf("token" to token)))
            return
        }
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
        val account = catalog.accounts.firstOrNull { it.mac.equals(mac, ignoreCase = true) }
        if (account == null || stalkerTokens[token] != mac) {
            send(exchange, 401, "text/plain", "Authorization failed.")
            return
        }
        val now = System.currentTimeMillis()
        fun channelJson(channel: Channel) = mapOf(
            "" to channel.id,
            "name" to channel.name,
            "cmd" to "ffmpeg $host/live/${account.username}/${account.password}/${channel.id}.ts",
            "tv_genre_id" to channel.category,
            "logo" to "$host/art/${channel.id}.png",
            "allow_archive" to if (channel.archiveDays > 0) 1 else 0
        )
        // create_link returns the requested cmd with its ffmpeg prefix stripped and added back,
        // which is the live URL channelJson built. A real portal hands out a freshly issued stream
        // link instead.
        val answer: Any? = when (action) {
            "get_profile" -> mapOf("status" to 0)
            "get_genres" -> catalog.liveCategories.map { mapOf("" to it.id, "title" to it.name) }
            "get_all_channels" -> mapOf("data" to catalog.channels.map(::channelJson))
            "get_ordered_list" -> mapOf("data" to catalog.channels.filter { it.category == query["genre"] }.map(::channelJson))
            "create_link" -> mapOf("cmd" to "ffmpeg " + query["cmd"].orEmpty().removePrefix("ffmpeg ").trim())
            // StalkerApi.getShortEpg names the channel with a blank parameter name.
            "get_short_epg" -> {
                val size = query["size"]?.toIntOrNull() ?: 10
                catalog.channels.firstOrNull { it.id == query[""] }?.let { programmes(it, now) }.orEmpty()
                    .filter { it.stop > now }.take(size)
                    .map { p ->
                        mapOf(
                            "start_timestamp" to p.start / 1000L,
                            "stop_timestamp" to p.stop / 1000L,
                            "name" to p.title,
                            "descr" to p.description
                        )
                    }
            }
            else -> emptyList<Any?>()
        }
        sendJson(exchange, mapOf("" to answer))
    }

    // ---- M3U and XMLTV ----

    private fun playlist(exchange: HttpExchange, account: Account, host: String) {
        val credentials = "username=${account.username}&password=${account.password}"
        val text = buildString {
            append("#EXTM3U x-tvg-url=\"$host/guide.xml?$credentials\"\n")
            catalog.channels.forEach { channel ->
                val group = catalog.liveCategories.firstOrNull { it.id == channel.category }?.name.orEmpty()
                append("#EXTINF:-1 tvg-id=\"${channel.epgId}\" tvg-logo=\"$host/art/${channel.id}.png\" group-title=\"$group\"")
                if (channel.archiveDays > 0) {
                    // M3uApi.buildCatchupUrl fills {duration} and {utc} in seconds.
                    append(" catchup=\"default\" catchup-days=\"${channel.archiveDays}\"")
                    append(" catchup-source=\"$host/timeshift/${account.username}/${account.password}/{duration}/{utc}/${channel.id}.ts\"")
                }
                append(",${channel.name}\n")
                append("$host/live/${account.username}/${account.password}/${channel.id}.ts\n")
            }
        }
        send(exchange, 200, "audio/x-mpegurl", text)
    }

    private fun xmltv(exchange: HttpExchange) {
        val now = System.currentTimeMillis()
        val text = buildString {
            append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n")
            catalog.channels.forEach { channel ->
                append("  <channel id=\"${xml(channel.epgId)}\"><display-name>${xml(channel.name)}</display-name></channel>\n")
            }
            catalog.channels.forEach { channel ->
                programmes(channel, now).forEach { p ->
                    append("  <programme start=\"${XMLTV_TIME.format(Instant.ofEpochMilli(p.start))}\" ")
                    append("stop=\"${XMLTV_TIME.format(Instant.ofEpochMilli(p.stop))}\" channel=\"${xml(channel.epgId)}\">")
                    append("<title>${xml(p.title)}</title><desc>${xml(p.description)}</desc></programme>\n")
                }
            }
            append("</tv>\n")
        }
        send(exchange, 200, "application/xml", text)
    }

    // ---- Streams ----

    private fun stream(exchange: HttpExchange, kind: String, account: Account?, id: String) {
        if (account == null) {
            send(exchange, 401, "text/plain", "Unauthorized")
            return
        }
        when (kind) {
            "live" -> catalog.channels.firstOrNull { it.id == id }?.let { live(exchange, it) }
            "movie" -> catalog.movies.firstOrNull { it.id == id }?.let { file(exchange, "movie:$id", id.toInt(), it.seconds) }
            else -> catalog.series.flatMap { it.seasons.values.flatten() }.firstOrNull { it.id == id }
                ?.let { file(exchange, "episode:$id", id.toInt(), it.seconds) }
        } ?: send(exchange, 404, "text/plain", "Not found")
    }

    /** Endless and paced: one second of picture each second, until the client or the server stops. */
    private fun live(exchange: HttpExchange, channel: Channel) {
        exchange.responseHeaders.add("Content-Type", "video/mp2t")
        exchange.sendResponseHeaders(200, 0)
        val ts = TransportStream(channel.id.toInt())
        val started = System.currentTimeMillis()
        exchange.responseBody.use { out ->
            var second = 0L
            while (running) {
                out.write(ts.nextSecond())
                out.flush()
                second++
                val wait = started + second * 1000L - System.currentTimeMillis() - 1000L
                if (wait > 0) Thread.sleep(wait)
            }
        }
    }

    /** A whole file, with byte ranges for seeking. */
    private fun file(exchange: HttpExchange, key: String, seed: Int, seconds: Int) {
        // Movies and episodes are always sent as MPEG-TS with Content-Type video/mp2t, whatever
        // container_extension the catalog lists (episodes are always listed as mp4). A real server
        // sends the stored file in that container.
        val bytes = files.getOrPut(key) { TransportStream(seed).seconds(seconds) }
        val range = Regex("bytes=(\\d+)-(\\d*)").find(exchange.requestHeaders.getFirst("Range").orEmpty())
        exchange.responseHeaders.add("Content-Type", "video/mp2t")
        exchange.responseHeaders.add("Accept-Ranges", "bytes")
        if (range == null) {
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
            return
        }
        val from = range.groupValues[1].toInt()
        val to = (range.groupValues[2].toIntOrNull() ?: (bytes.size - 1)).coerceAtMost(bytes.size - 1)
        if (from > to) {
            exchange.responseHeaders.add("Content-Range", "bytes */${bytes.size}")
            exchange.sendResponseHeaders(416, -1)
            return
        }
        exchange.responseHeaders.add("Content-Range", "bytes $from-$to/${bytes.size}")
        exchange.sendResponseHeaders(206, (to - from + 1).toLong())
        exchange.responseBody.use { it.write(bytes, from, to - from + 1) }
    }

    /**
     * A past programme: Xtream sends minutes and "yyyy-MM-dd:HH-mm" (XtreamApi.buildCatchupUrl), the M3U
     * playlist's template seconds and epoch seconds. Finite, unpaced.
     */
    private fun catchup(exchange: HttpExchange, account: Account?, duration: String, time: String, id: String) {
        val channel = catalog.channels.firstOrNull { it.id == id }
        val amount = duration.toIntOrNull()
        when {
            account == null -> send(exchange, 401, "text/plain", "Unauthorized")
            channel == null || channel.archiveDays <= 0 || amount == null -> send(exchange, 404, "text/plain", "Not found")
            else -> {
                // The start time only seeds the picture colour and decides whether the duration is
                // in seconds (all digits) or minutes. So two requests for the same time always get
                // the same flat stream, while a real archive replays what the channel aired from
                // that moment.
                val seconds = if (time.all { it.isDigit() }) amount else amount * 60
                exchange.responseHeaders.add("Content-Type", "video/mp2t")
                exchange.sendResponseHeaders(200, 0)
                val ts = TransportStream(channel.id.toInt() + time.hashCode())
                exchange.responseBody.use { out -> repeat(seconds) { if (running) out.write(ts.nextSecond()) } }
            }
        }
    }

    /** Logos and posters: a small solid picture in a colour taken from the name. */
    private fun art(exchange: HttpExchange, name: String) {
        val image = BufferedImage(16, 24, BufferedImage.TYPE_INT_RGB)
        val colour = 0x404040 or (name.hashCode() and 0x7F7F7F)
        for (x in 0 until 16) for (y in 0 until 24) image.setRGB(x, y, colour)
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "png", out)
        exchange.responseHeaders.add("Content-Type", "image/png")
        exchange.sendResponseHeaders(200, out.size().toLong())
        exchange.responseBody.use { it.write(out.toByteArray()) }
    }

    // ---- Programmes ----

    /** The channel's programmes from six hours ago to a day ahead, in slots that cycle through its shows. */
    internal fun programmes(channel: Channel, now: Long): List<Programme> {
        // The guide comes only from the channel's shows, repeated in fixed slots. Every call for
        // the same channel and time gives the same list, whatever a broadcaster would actually
        // air.
        val slot = channel.slotMinutes * 60_000L
        val first = (now - 6 * 3_600_000L) / slot
        val last = (now + 24 * 3_600_000L) / slot
        return (first..last).map { k ->
            val title = channel.shows[Math.floorMod(k, channel.shows.size.toLong()).toInt()]
            Programme(channel, k * slot, (k + 1) * slot, title, "$title on ${channel.name}.")
        }
    }

    // ---- HTTP and text helpers ----

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            decode(it.substringBefore('=')) to decode(it.substringAfter('=', ""))
        }

    private fun decode(value: String): String = URLDecoder.decode(value, "UTF-8")

    private fun base64(value: String): String = Base64.getEncoder().encodeToString(value.toByteArray())

    private fun xml(value: String): String =
        value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun sendJson(exchange: HttpExchange, value: Any?) = send(exchange, 200, "application/json", Json.write(value))

    private fun send(exchange: HttpExchange, code: Int, type: String, text: String) {
        val bytes = text.toByteArray()
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private val LOCAL_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US).withZone(ZoneId.systemDefault())
    private val XMLTV_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss xx", Locale.US).withZone(ZoneId.systemDefault())
}

/** `ProviderServer PORT [CATALOG]`: serves until stopped. */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toIntOrNull() ?: 8880
    val catalog = args.getOrNull(1)?.let(::File) ?: ProviderServer.DEFAULT_CATALOG
    val bound = ProviderServer.start(port, catalog)
    println("Stand-in provider server on http://127.0.0.1:$bound (catalog ${catalog.absolutePath})")
    Thread.currentThread().join()
}
