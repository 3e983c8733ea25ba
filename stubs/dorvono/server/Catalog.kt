// Part of the stand-in provider server (ProviderServer.kt): the catalog it serves, read from catalog.json,
// and the small JSON reader and writer it uses (it runs on the plain JDK, without Android's org.json).
package dorvono.server

import java.io.File

internal data class Account(
    val username: String,
    val password: String,
    val mac: String,
    val status: String,
    val trial: Boolean,
    val expiresInDays: Long,
    val activeConnections: Int,
    val maxConnections: Int
)

internal data class Category(val id: String, val name: String)

internal data class Channel(
    val id: String,
    val name: String,
    val category: String,
    val epgId: String,
    val archiveDays: Int,
    val slotMinutes: Int,
    val shows: List<String>
)

internal data class Movie(
    val id: String,
    val name: String,
    val category: String,
    val extension: String,
    val seconds: Int,
    val plot: String,
    val cast: String,
    val director: String,
    val genre: String,
    val releaseDate: String,
    val rating: String
)

internal data class Episode(val id: String, val title: String, val seconds: Int)

internal data class Series(
    val id: String,
    val name: String,
    val category: String,
    val plot: String,
    val seasons: Map<String, List<Episode>>
)

internal data class Programme(val channel: Channel, val start: Long, val stop: Long, val title: String, val description: String)

internal class Catalog(
    val accounts: List<Account>,
    val liveCategories: List<Category>,
    val channels: List<Channel>,
    val movieCategories: List<Category>,
    val movies: List<Movie>,
    val seriesCategories: List<Category>,
    val series: List<Series>
) {
    /** The account with this user name and password, or null (a wrong login). */
    fun account(username: String?, password: String?): Account? =
        accounts.firstOrNull { it.username == username && it.password == password }

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun read(file: File): Catalog {
            val root = Json.parse(file.readText()) as Map<String, Any?>
            fun list(key: String) = (root[key] as? List<Map<String, Any?>>).orEmpty()
            fun Map<String, Any?>.s(key: String) = this[key]?.toString().orEmpty()
            fun Map<String, Any?>.i(key: String) = (this[key] as? Number)?.toInt() ?: 0
            fun categories(key: String) = list(key).map { Category(it.s("id"), it.s("name")) }
            return Catalog(
                accounts = list("accounts").map {
                    Account(
                        it.s("username"), it.s("password"), it.s("mac"), it.s("status"), it["trial"] == true,
                        it.i("expiresInDays").toLong(), it.i("activeConnections"), it.i("maxConnections")
                    )
                },
                liveCategories = categories("liveCategories"),
                channels = list("channels").map {
                    Channel(
                        it.s("id"), it.s("name"), it.s("category"), it.s("epgId"), it.i("archiveDays"),
                        it.i("slotMinutes").coerceAtLeast(1), (it["shows"] as List<Any?>).map { show -> show.toString() }
                    )
                },
                movieCategories = categories("movieCategories"),
                movies = list("movies").map {
                    Movie(
                        it.s("id"), it.s("name"), it.s("category"), it.s("extension"), it.i("seconds"), it.s("plot"),
                        it.s("cast"), it.s("director"), it.s("genre"), it.s("releaseDate"), it.s("rating")
                    )
                },
                seriesCategories = categories("seriesCategories"),
                series = list("series").map { series ->
                    val seasons = series["seasons"] as Map<String, List<Map<String, Any?>>>
                    Series(
                        series.s("id"), series.s("name"), series.s("category"), series.s("plot"),
                        seasons.mapValues { (_, episodes) -> episodes.map { Episode(it.s("id"), it.s("title"), it.i("seconds")) } }
                    )
                }
            )
        }
    }
}

/** JSON text to and from maps, lists, strings, numbers, booleans and null. */
internal object Json {
    /**
     * Integers come back as Long and other numbers as Double, where Android's org.json gives
     * Integer for whole numbers that fit. Catalog.read converts them through Number, so either
     * type works.
     */
    fun parse(text: String): Any? {
        val reader = Reader(text)
        return reader.value().also { reader.skipSpace() }
    }

    fun write(value: Any?): String = StringBuilder().also { write(value, it) }.toString()

    private fun write(value: Any?, out: StringBuilder) {
        when (value) {
            null -> out.append("null")
            is String -> {
                out.append('"')
                value.forEach { c ->
                    when {
                        c == '"' || c == '\\' -> out.append('\\').append(c)
                        c < ' ' -> out.append("\\u%04x".format(c.code))
                        else -> out.append(c)
                    }
                }
                out.append('"')
            }
            is Number, is Boolean -> out.append(value.toString())
            is Map<*, *> -> {
                out.append('{')
                value.entries.forEachIndexed { index, (key, item) ->
                    if (index > 0) out.append(',')
                    write(key.toString(), out)
                    out.append(':')
                    write(item, out)
                }
                out.append('}')
            }
            is Iterable<*> -> {
                out.append('[')
                value.forEachIndexed { index, item ->
                    if (index > 0) out.append(',')
                    write(item, out)
                }
                out.append(']')
            }
            else -> write(value.toString(), out)
        }
    }

    private class Reader(val text: String) {
        var pos = 0

        fun skipSpace() {
            while (pos < text.length && text[pos].isWhitespace()) pos++
        }

        fun value(): Any? {
            skipSpace()
            return when (val c = text[pos]) {
                '{' -> {
                    pos++
                    val map = LinkedHashMap<String, Any?>()
                    skipSpace()
                    if (text[pos] == '}') pos++ else do {
                        skipSpace()
                        val key = string()
                        skipSpace()
                        expect(':')
                        map[key] = value()
                        skipSpace()
                    } while (text[pos++] == ',')
                    map
                }
                '[' -> {
                    pos++
                    val list = ArrayList<Any?>()
                    skipSpace()
                    if (text[pos] == ']') pos++ else do {
                        list += value()
                        skipSpace()
                    } while (text[pos++] == ',')
                    list
                }
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> {
                    val start = pos
                    while (pos < text.length && (text[pos].isDigit() || text[pos] in "+-.eE")) pos++
                    val number = text.substring(start, pos)
                    number.toLongOrNull() ?: number.toDoubleOrNull() ?: error("Bad JSON at $start: $c")
                }
            }
        }

        private fun word(word: String, value: Any?): Any? {
            check(text.startsWith(word, pos)) { "Bad JSON at $pos" }
            pos += word.length
            return value
        }

        private fun expect(c: Char) {
            check(text[pos] == c) { "Expected $c at $pos" }
            pos++
        }

        private fun string(): String {
            expect('"')
            val out = StringBuilder()
            while (text[pos] != '"') {
                val c = text[pos++]
                if (c != '\\') {
                    out.append(c)
                    continue
                }
                when (val e = text[pos++]) {
                    'n' -> out.append('\n')
                    't' -> out.append('\t')
                    'r' -> out.append('\r')
                    'b' -> out.append('\b')
                    'f' -> out.append('\u000C')
                    'u' -> out.append(text.substring(pos, pos + 4).toInt(16).toChar()).also { pos += 4 }
                    else -> out.append(e)
                }
            }
            pos++
            return out.toString()
        }
    }
}
