/*
 * Streams one provider's XMLTV guide on a dedicated thread and stores the programs it can match to
 * catalog channels in EpgCache, wrapped as a cancellable suspend call. refresh indexes catalog
 * channels by lowercased guide id and name, opens the HTTP stream, detects gzip and passes the
 * stream to XmlTvApi. Its sink copies each matched program once per target channel key into a
 * batch that is flushed in chunks. A process-wide semaphore lets only one stream run at a time.
 * Cancellation sets a shared flag that the stream thread polls, and also disconnects the live
 * connection.
 */
package com.DORVONO.player

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.io.BufferedInputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.GZIPInputStream
import kotlin.coroutines.resume
import kotlin.io.use
import kotlinx.coroutines.suspendCancellableCoroutine

object GuidePrefetch {
    /**
     * On success reason is "complete". On failure the counts are 0 and reason is "cancelled" or
     * the exception's simple class name.
     */
    data class Result(
        val success: Boolean,
        val channels: Int,
        val programs: Int,
        val reason: String
    )

    // Only one guide stream runs at a time.
    private val singleFeed = Semaphore(1)
    
    /**
     * One parsed program can fan out to several channel keys, so the batch can reach this size
     * partway through a single sink call and flush there.
     */
    private const val MAX_BUFFERED_PROGRAMS = 128
    /**
     * Measured from just after the response headers and gzip check, so connecting is not counted.
     * Exceeding it ends with reason "SocketTimeoutException".
     */
    private const val MAX_STREAM_MS = 240_000L

    suspend fun refresh(
        context: Context,
        provider: ProviderConfig,
        catalog: CatalogCache.CachedCatalog,
        progress: (channels: Int, programs: Int) -> Unit
    ): Result = suspendCancellableCoroutine { continuation ->
        val cancelled = AtomicBoolean(false)
        val activeConnection = AtomicReference<HttpURLConnection?>()

        continuation.invokeOnCancellation {
            cancelled.set(true)
            // The disconnect runs on its own thread so the cancelling caller does not wait on it.
            // Before the connection is stored, only the flag stops the work.
            Thread({ activeConnection.get()?.disconnect() }, "guide-close").start()
        }

        Thread({
            var result = Result(false, 0, 0, "cancelled")
            // Lets finally release the permit only if acquire actually returned.
            var feedPermitHeld = false
            try {
                singleFeed.acquire()
                feedPermitHeld = true
                checkActive(cancelled)
                val endpoint = when (provider.type) {
                    ProviderType.XTREAM -> XtreamApi.buildXmlTvUrl(provider)
                    else -> provider.epgUrl
                }
                if (endpoint.isBlank()) throw IllegalArgumentException("No supported guide endpoint")

                val channelIndex = HashMap<String, MutableList<String>>()
                catalog.channels.forEach { channel ->
                    (listOf(channel.epgId, channel.name).filter { it.isNotBlank() }.distinct()).forEach {
                        val list = channelIndex.getOrPut(it.lowercase()) { ArrayList() }
                        // Keys are lowercased after distinct(), so an epgId "ABC" and a name "abc"
                        // map to the same key. This check stops the channel key being added twice.
                        if (list.none { existing -> existing == channel.key }) list += channel.key
                    }
                }

                // Import starts before the request. Any later failure skips finishImport, while
                // batches already imported are left as they are.
                EpgCache.beginImport(context, provider.id)
                val connection = URL(endpoint).openConnection() as HttpURLConnection
                connection.connectTimeout = 8_000
                connection.readTimeout = 12_000
                connection.instanceFollowRedirects = true
                connection.setRequestProperty("User-Agent", "DORVONO/1.0")
                connection.setRequestProperty("Accept", "application/xml, text/xml, */*")
                connection.setRequestProperty("Accept-Encoding", "gzip, identity")
                activeConnection.set(connection)
                checkActive(cancelled)

                Log.i("DORVONO_TEST", "GUIDE_REFRESH_BEGIN provider=${provider.id}")
                // A non-2xx status is reported only as "IllegalArgumentException", and the status
                // code is lost.
                if (connection.responseCode !in 200..299) throw IllegalArgumentException("http${connection.responseCode}")
                val direct = BufferedInputStream(connection.inputStream)
                // The two peeked bytes are pushed back by reset, so the parser or GZIPInputStream
                // still reads the whole body. On an empty body both reads give -1, and the stream
                // is treated as plain unless the header says gzip.
                direct.mark(4)
                val magic1 = direct.read()
                val magic2 = direct.read()
                direct.reset()
                // Gzip is detected by the content encoding or by the stream's magic bytes.
                val gzip = connection.contentEncoding.equals("gzip", true) || (magic1 == 0x1f && magic2 == 0x8b)

                val seenChannels = HashSet<String>()
                val batch = ArrayList<EpgProgram>(MAX_BUFFERED_PROGRAMS)
                var programs = 0
                val beginElapsed = SystemClock.elapsedRealtime()
                var lastProgress = 0L

                // Checking cancellation before the write means no batch is imported after a stop
                // is seen.
                fun flushBatch() {
                    if (batch.isEmpty()) return
                    checkActive(cancelled)
                    EpgCache.importBatch(context, provider.id, batch)
                    batch.clear()
                }

                (if (gzip) GZIPInputStream(direct) else direct).use { input ->
                    XmlTvApi.parseXmlTv(
                        input = input,
                        nowMillis = DORVONOClock.nowMillis(),
                        onRecord = {
                            checkActive(cancelled)
                            if (SystemClock.elapsedRealtime() - beginElapsed > MAX_STREAM_MS) {
                                throw SocketTimeoutException()
                            }
                        },
                        sink = { epgId, aliases, program ->
                            checkActive(cancelled)
                            if (SystemClock.elapsedRealtime() - beginElapsed > MAX_STREAM_MS) {
                                throw SocketTimeoutException()
                            }
                            val targets = channelIndex[epgId.lowercase()] ?: aliases.firstNotNullOfOrNull { channelIndex[it.lowercase()] } ?: emptyList()
                            targets.forEach { channelKey ->
                                val mapped = program.copy(channelKey = channelKey)
                                batch += mapped
                                seenChannels += channelKey
                                programs++
                                if (batch.size >= MAX_BUFFERED_PROGRAMS) flushBatch()
                            }
                            val now = SystemClock.elapsedRealtime()
                            if (now - lastProgress >= 2_000) {
                                lastProgress = now
                                progress(seenChannels.size, programs)
                            }
                        }
                    )
                }
                // Writes the final partial batch, which must happen before finishImport marks the
                // import complete.
                flushBatch()
                checkActive(cancelled)
                EpgCache.finishImport(context, provider.id, DORVONOClock.nowMillis())
                result = Result(true, seenChannels.size, programs, "complete")
                Log.i("DORVONO_TEST", "GUIDE_REFRESH_DONE provider=${provider.id} channels=${seenChannels.size} programs=$programs elapsed=${SystemClock.elapsedRealtime() - beginElapsed}")
            } catch (error: Exception) {
                // A stop caused by playbackRequested throws CancellationException while the flag
                // is still false, so it is reported as "CancellationException" and logged as an
                // error.
                val reason = if (cancelled.get()) "cancelled" else error.javaClass.simpleName
                result = Result(false, 0, 0, reason)
                if (!cancelled.get()) {
                    Log.i("DORVONO_TEST", "GUIDE_REFRESH_ERROR provider=${provider.id} type=${error.javaClass.simpleName}")
                }
            } finally {
                // Clearing the reference lets a later cancellation handler see null and skip the
                // disconnect.
                activeConnection.getAndSet(null)?.disconnect()
                if (feedPermitHeld) singleFeed.release()
                // If the coroutine was already cancelled, the result is dropped.
                if (continuation.isActive) continuation.resume(result)
            }
        }, "guide-stream-${provider.id.take(8)}").start()
    }

    /**
     * The stream thread calls this at each step. It also stops the import once ViewingPlayers
     * reports that playback is requested.
     */
    private fun checkActive(cancelled: AtomicBoolean) {
        if (cancelled.get() || ViewingPlayers.playbackRequested) throw CancellationException()
    }
}
