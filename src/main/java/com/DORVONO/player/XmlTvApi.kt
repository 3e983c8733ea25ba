/*
 * Downloads an XMLTV guide over HTTP on a background thread and streams it through a SAX handler
 * that keeps only programmes near the current time. load opens the connection, switches to gzip
 * decompression when the response looks compressed, and calls parseXmlTv with one clock reading.
 * It then posts a success or failure callback to the main looper. parseXmlTv groups kept
 * programmes by channel id, remembers each channel's display names, and after parsing sorts each
 * list by start and also indexes it under those names. XmlTvTimeParser turns XMLTV timestamps into
 * epoch milliseconds, using an explicit offset or the device's local zone.
 */
package com.DORVONO.player

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.InputStream
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone
import java.util.zip.GZIPInputStream
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler

object XmlTvApi {

    private const val MAX_TITLE_CHARS = 512
    private const val MAX_DESCRIPTION_CHARS = 4_096
    /**
     * Two hours (7,200,000 ms): a programme is kept only if it stops after now minus this.
     */
    private const val HISTORY_MS = 2 * 60 * 60_000L
    /**
     * Twenty-four hours (86,400,000 ms): a programme is kept only if it starts before now plus
     * this.
     */
    private const val FUTURE_MS = 24 * 60 * 60_000L

    /**
     * The programs map is keyed by channel id and also by display name. total counts every
     * programme element and kept counts those inside the window. channelCount is the number of
     * distinct ids stored, which is 0 when a sink consumed the programmes.
     */
    internal data class ParsedGuide(
        val programs: Map<String, List<EpgProgram>>,
        val total: Int,
        val kept: Int,
        val channelCount: Int
    )

    /**
     * On each path, success, non-2xx status or exception, one result is posted to the main thread,
     * never invoked on the worker.
     */
    fun load(
        url: String,
        onResult: (Boolean, Map<String, List<EpgProgram>>, String) -> Unit
    ) {
        /**
         * Each call starts its own unmanaged thread, and nothing here cancels it.
         */
        Thread {
            var connection: HttpURLConnection? = null

            try {
                // A URL whose connection is not an HttpURLConnection fails the cast; the catch
                // below reports it as a load failure.
                connection = (URL(url.trim()).openConnection() as HttpURLConnection)
                connection.requestMethod = "GET"
                connection.instanceFollowRedirects = true
                connection.connectTimeout = 20_000
                connection.readTimeout = 180_000
                connection.setRequestProperty("User-Agent", "DORVONO/1.0")
                connection.setRequestProperty(
                    "Accept",
                    "application/xml, text/xml, */*"
                )
                connection.setRequestProperty("Accept-Encoding", "gzip, identity")

                // Reading responseCode sends the request, and network errors thrown here also
                // reach the catch block.
                val code = connection.responseCode

                // For example, a 404 reports "EPG server error: 404" with an empty map.
                if (code !in 200..299) {
                    postToMainThread {
                        onResult(false, emptyMap(), "EPG server error: $code")
                    }
                    // Leaves only the thread lambda; the finally block still disconnects.
                    return@Thread
                }

                connection.inputStream.buffered().let { raw ->
                    // Peek at the first two bytes to detect the gzip magic number.
                    raw.mark(4)
                    val first = raw.read()
                    val second = raw.read()
                    raw.reset()

                    // Any one of three signals enables gzip: the Content-Encoding header, the 0x1f
                    // 0x8b magic bytes, or a ".gz" URL suffix. && binds tighter than ||, so both
                    // bytes must match.
                    val usesGzip =
                        connection.contentEncoding.equals("gzip", ignoreCase = true) ||
                            first == 0x1f && second == 0x8b ||
                            url.endsWith(".gz", ignoreCase = true)

                    val reader = if (usesGzip) {
                        GZIPInputStream(raw)
                    } else {
                        raw
                    }

                    val parseStarted = System.nanoTime()
                    // now is read once, so the keep window stays fixed for the whole parse.
                    val parsed = parseXmlTv(reader, DORVONOClock.nowMillis())

                    // This counts map keys, including display-name aliases, so it can exceed
                    // channelCount.
                    val storedProgramCount = parsed.programs.size
                    val channelCount = parsed.channelCount

                    Log.i(
                        "DORVONO_PERF",
                        "XMLTV_PARSE " +
                            "programmes=${parsed.total} " +
                            "kept=${parsed.kept} " +
                            "channelIds=$channelCount " +
                            "lookupKeys=$storedProgramCount " +
                            "elapsedMs=${(System.nanoTime() - parseStarted) / 1_000_000L} " +
                            "mode=bounded-sax"
                    )

                    postToMainThread {
                        onResult(
                            true,
                            parsed.programs,
                            "$channelCount EPG channels loaded"
                        )
                    }
                }
            } catch (exception: Exception) {
                postToMainThread {
                    onResult(
                        false,
                        emptyMap(),
                        "Unable to load XMLTV guide: ${
                            exception.message ?: "Unknown error"
                        }"
                    )
                }
            } finally {
                // Runs on every path, including the early return for a bad status.
                connection?.disconnect()
            }
        }.start()
    }

    /**
     * block runs later on the main looper, after the worker has moved on or finished.
     */
    private fun postToMainThread(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post {
            block()
        }
    }

    /**
     * Reuses one mutable calendar, so an instance must not be shared between threads. parseXmlTv
     * creates a fresh one per call.
     */
    private class XmlTvTimeParser {
        private val localCalendar: GregorianCalendar =
            GregorianCalendar(TimeZone.getDefault()).apply {
                isLenient = false
            }

        /**
         * Expects YYYYMMDDhhmmss, optionally followed by a space and ±HHMM. It returns 0 for
         * anything it cannot read, and callers treat 0 as invalid.
         */
        fun parse(raw: String): Long {
            var start = 0
            var end = raw.length

            while (start < end && raw[start].isWhitespace()) start++
            while (end > start && raw[end - 1].isWhitespace()) end--

            if (end - start < 14) return 0L

            val year = digits(raw, start, 4)
            val month = digits(raw, start + 4, 2)
            val day = digits(raw, start + 6, 2)
            val hour = digits(raw, start + 8, 2)
            val minute = digits(raw, start + 10, 2)
            val second = digits(raw, start + 12, 2)

            // A non-digit makes digits return -1, which fails these range checks.
            if (!validDateTime(year, month, day, hour, minute, second)) return 0L

            var index = start + 14
            if (index < end && raw[index] == ' ') index++

            // Explicit "+HHMM" / "-HHMM" offset: compute UTC directly.
            if (index + 5 <= end && (raw[index] == '+' || raw[index] == '-')) {
                val offsetHours = digits(raw, index + 1, 2)
                val offsetMinutes = digits(raw, index + 3, 2)

                if (
                    offsetHours !in 0..23 ||
                    offsetMinutes !in 0..59
                ) {
                    return 0L
                }

                // For "+0530" the offset is 330 minutes, so 19,800,000 ms is subtracted to reach
                // UTC.
                val offset =
                    (if (raw[index] == '+') 1 else -1) *
                        ((offsetHours * 60) + offsetMinutes)

                return epochDay(year, month, day) * MILLIS_PER_DAY +
                    hour * MILLIS_PER_HOUR +
                    minute * MILLIS_PER_MINUTE +
                    second * MILLIS_PER_SECOND -
                    offset * MILLIS_PER_MINUTE
            }

            // No offset given: interpret in the device's local time zone.
            return try {
                // clear wipes fields left over from the previous timestamp before the new ones are
                // set.
                localCalendar.clear()
                // Calendar months are zero-based, hence month - 1.
                localCalendar.set(year, month - 1, day, hour, minute, second)
                localCalendar.set(Calendar.MILLISECOND, 0)
                // The non-lenient calendar may throw while computing; that is mapped to 0 below.
                localCalendar.timeInMillis
            } catch (_: Exception) {
                0L
            }
        }

        /**
         * Reads count ASCII digits starting at offset, so "07" gives 7. It returns -1 if the range
         * overruns the string or any character is not 0-9.
         */
        private fun digits(value: String, offset: Int, count: Int): Int {
            if (offset < 0 || offset + count > value.length) return -1

            var result = 0

            for (index in 0 until count) {
                val character = value[offset + index]
                if (character !in '0'..'9') return -1
                result = result * 10 + (character - '0')
            }

            return result
        }

        /**
         * Rejects second 60 and days past the month's end, for example day 29 of February in a
         * non-leap year.
         */
        private fun validDateTime(
            year: Int,
            month: Int,
            day: Int,
            hour: Int,
            minute: Int,
            second: Int
        ): Boolean {
            if (year < 1 || month !in 1..12) return false
            if (hour !in 0..23 || minute !in 0..59 || second !in 0..59) return false

            val maxDay = when (month) {
                2 -> if (isLeapYear(year)) 29 else 28
                4, 6, 9, 11 -> 30
                else -> 31
            }

            return day in 1..maxDay
        }

        /**
         * Gregorian rule: 1900 is not a leap year, but 2000 is.
         */
        private fun isLeapYear(year: Int): Boolean =
            year % 4 == 0 &&
                (year % 100 != 0 || year % 400 == 0)

        // Days since 1970-01-01 for a proleptic Gregorian date.
        private fun epochDay(year: Int, month: Int, day: Int): Long {
            // Counting January and February as the end of the previous year puts any leap day last
            // in the year. Trace for year 1970, month 1, day 1: adjustedYear 1969, era 4,
            // yearOfEra 369, monthPrime 10, dayOfYear 306, dayOfEra 135,080, and 4 × 146,097 +
            // 135,080 − 719,468 = 0.
            val adjustedYear =
                year - if (month <= 2) 1 else 0
            // Each 400-year era has exactly 146,097 days.
            val era =
                Math.floorDiv(adjustedYear, 400)
            val yearOfEra =
                adjustedYear - era * 400
            // Numbers months from March = 0 to February = 11.
            val monthPrime =
                month + if (month > 2) -3 else 9
            // (153 × m + 2) / 5 gives the days before month m in the March-based year, for example
            // 31 for April (m = 1).
            val dayOfYear =
                (153 * monthPrime + 2) / 5 + day - 1
            val dayOfEra =
                yearOfEra * 365 +
                    yearOfEra / 4 -
                    yearOfEra / 100 +
                    dayOfYear

            return era * 146_097L +
                dayOfEra -
                719_468L
        }

        companion object {
            /**
             * Multiplying an Int field by these Long constants keeps the arithmetic in Long.
             */
            private const val MILLIS_PER_MINUTE = 60_000L
            private const val MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE
            private const val MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR
            private const val MILLIS_PER_SECOND = 1_000L
        }
    }

    /**
     * onRecord fires once every 256 programme elements. When sink is given, each kept programme
     * goes to sink together with the display names seen so far for its channel, and nothing is
     * stored. Names declared after a programme are therefore not passed to sink.
     */
    internal fun parseXmlTv(
        input: InputStream,
        nowMillis: Long,
        onRecord: (() -> Unit)? = null,
        sink: ((String, Set<String>, EpgProgram) -> Unit)? = null
    ): ParsedGuide {
        // LinkedHashMap keeps channels in first-seen order.
        val programmeLists = LinkedHashMap<String, MutableList<EpgProgram>>()
        val namesByChannel = LinkedHashMap<String, MutableSet<String>>()
        val timeParser = XmlTvTimeParser()

        var total = 0
        var kept = 0

        val handler = object : DefaultHandler() {
            // Non-empty only between a channel's start and end tags.
            var channelId = ""
            var keep = false

            var programmeId = ""
            var start = 0L
            var stop = 0L

            var title = ""
            var description = ""

            // The element whose text is being captured, or empty when no capture is active.
            var field = ""
            // Maximum number of characters kept for the current field.
            var limit = 0
            val text = StringBuilder()

            override fun startElement(
                uri: String?,
                localName: String?,
                qName: String,
                attributes: Attributes
            ) {
                when (qName) {
                    "channel" -> {
                        channelId =
                            attributes.getValue("id").orEmpty()
                    }

                    "programme" -> {
                        // Rejected programmes are counted here too.
                        total++
                        if (total % 256 == 0) onRecord?.invoke()

                        programmeId =
                            attributes.getValue("channel").orEmpty()
                        start =
                            timeParser.parse(
                                attributes.getValue("start").orEmpty()
                            )
                        // A missing or bad stop parses to 0 and fails stop > start. With now N, a
                        // programme ending at N−1h is kept, and one starting at N+25h is dropped.
                        stop =
                            timeParser.parse(
                                attributes.getValue("stop").orEmpty()
                            )

                        // Only keep programmes overlapping the recent past and the next day.
                        keep =
                            programmeId.isNotBlank() &&
                            start > 0L &&
                            stop > start &&
                            stop > nowMillis - HISTORY_MS &&
                            start < nowMillis + FUTURE_MS

                        // Cleared so a programme without title or desc does not inherit the
                        // previous one's text.
                        title = ""
                        description = ""
                    }

                    "display-name",
                    "title",
                    "desc" -> {
                        // display-name is captured only inside a channel, and title or desc only
                        // inside a kept programme.
                        val capture =
                            (qName == "display-name" &&
                                channelId.isNotBlank()) ||
                                (qName != "display-name" && keep)

                        if (capture) {
                            field = qName
                            limit =
                                if (qName == "desc") {
                                    MAX_DESCRIPTION_CHARS
                                } else {
                                    MAX_TITLE_CHARS
                                }
                            text.setLength(0)
                        }
                    }
                }
            }

            override fun characters(
                chars: CharArray,
                offset: Int,
                length: Int
            ) {
                // Text outside a captured field is ignored.
                if (field.isEmpty()) return

                var start = offset
                val end = offset + length

                // SAX may split text across calls, so leading whitespace is skipped only while
                // nothing has been buffered yet.
                while (
                    text.isEmpty() &&
                    start < end &&
                    chars[start].isWhitespace()
                ) {
                    start++
                }

                // Once the buffer reaches limit, copyLength is 0 or less and the rest is dropped.
                // A 5,000-character desc keeps its first 4,096.
                val copyLength = minOf(
                    end - start,
                    limit - text.length
                )

                if (copyLength > 0) {
                    text.append(chars, start, copyLength)
                }
            }

            override fun endElement(
                uri: String?,
                localName: String?,
                qName: String
            ) {
                if (qName == field) {
                    // trimEnd finishes the trimming that characters began at the front.
                    val value =
                        text.toString().trimEnd()

                    when (field) {
                        "display-name" -> {
                            // The set drops duplicate names and keeps their order.
                            if (value.isNotBlank()) {
                                namesByChannel
                                    .getOrPut(channelId) {
                                        LinkedHashSet()
                                    }
                                    .add(value)
                            }
                        }

                        "title" -> title = value
                        "desc" -> description = value
                    }

                    // Ends the capture so later text is not appended.
                    field = ""
                    text.setLength(0)
                }

                if (qName == "channel") {
                    // Reset so display-name elements outside any channel are not captured.
                    channelId = ""
                    return
                }

                if (qName == "programme" && keep) {
                    // A blank or missing title becomes "Program".
                    val program = EpgProgram(
                        programmeId,
                        title.ifBlank {
                            "Program"
                        },
                        description,
                        start,
                        stop
                    )

                    if (sink != null) {
                        sink(
                            programmeId,
                            namesByChannel[programmeId].orEmpty(),
                            program
                        )
                    } else {
                        programmeLists
                            .getOrPut(programmeId) {
                                ArrayList()
                            }
                            .add(program)
                    }

                    // Counts programmes sent to sink as well as stored ones. keep is cleared for
                    // the next programme.
                    kept++
                    keep = false
                }
            }
        }

        val reader = SAXParserFactory.newInstance()
            .newSAXParser()
            .xmlReader
            .apply {
                // Resolve every external entity to empty content.
                setEntityResolver { _, _ ->
                    InputSource(StringReader(""))
                }
                contentHandler = handler
            }

        // Malformed XML throws out of parseXmlTv with no partial result; load reports it as a
        // failure.
        reader.parse(InputSource(input))

        val programs = LinkedHashMap<String, List<EpgProgram>>()

        for ((programmeId, values) in programmeLists) {
            if (values.size > 1) {
                // sortBy is stable, so programmes with equal starts keep document order.
                values.sortBy { it.startMillis }
            }

            // The id key and the name aliases share this same list instance.
            programs[programmeId] = values

            // Also index the list under each display name of the channel.
            for (displayName in namesByChannel[programmeId]
                .orEmpty()) {
                // putIfAbsent stops a name from replacing an existing key. A later channel id
                // equal to this name still overwrites it through the assignment above.
                programs.putIfAbsent(displayName, values)
            }
        }

        // channelCount counts only channel ids with stored programmes, not display-name aliases.
        return ParsedGuide(
            programs = programs,
            total = total,
            kept = kept,
            channelCount = programmeLists.size
        )
    }
}
