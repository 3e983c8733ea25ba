/*
 * Wraps an HttpDataSource, passing every call through to upstream while logging opens, end of
 * stream, errors and closes for one key, and reporting request counts to LiveRequestTracker and
 * byte totals to LiveTransferStats. The open and close cycle is kept balanced by the active flag.
 * open registers the key at most once, and close or a failed open calls release to unregister it.
 * The per-request byte count, start time and end flag reset on each open.
 */
package com.DORVONO.player

import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener

internal class LiveHttpDiagnostics @UnstableApi constructor(
    private val upstream: HttpDataSource,
    private val key: String
) : HttpDataSource {
    /**
     * Makes the tracker see one opened and one closed per cycle, even when close runs twice or
     * after a failed open.
     */
    private var active = false
    private var started = 0L
    private var bytes = 0L
    private var ended = false

    @UnstableApi
    override fun addTransferListener(transferListener: TransferListener) {
        upstream.addTransferListener(transferListener)
    }

    @UnstableApi
    override fun open(dataSpec: DataSpec): Long {
        bytes = 0L
        started = SystemClock.elapsedRealtime()
        ended = false
        if (!active) {
            active = true
            LiveRequestTracker.opened(key)
        }
        return try {
            val length = upstream.open(dataSpec)
            // The Content-Length header is matched case-insensitively and is only logged. It is -1
            // when the header is missing or not numeric.
            val declared =
                upstream.responseHeaders.entries
                    .firstOrNull { it.key.equals("Content-Length", true) }
                    ?.value
                    ?.firstOrNull()
                    ?.toLongOrNull()
                    ?: -1L
            Log.i(
                "DORVONO_TEST",
                "LIVE_HTTP_OPEN key=$key status=${upstream.responseCode} length=$length declared=$declared active=${LiveRequestTracker.count(key)}"
            )
            length
        } catch (error: Exception) {
            Log.i(
                "DORVONO_TEST",
                "LIVE_HTTP_OPEN_ERROR key=$key type=${error.javaClass.simpleName} " +
                    "status=${(error as? HttpDataSource.InvalidResponseCodeException)?.responseCode ?: -1}"
            )
            // A failed open still closes upstream and releases the key, so the tracker count drops
            // before the original error is rethrown.
            try {
                upstream.close()
            } catch (closeError: Exception) {
                // The original open failure is rethrown below; cleanup errors are ignored.
            } finally {
                release()
            }
            throw error
        }
    }

    @UnstableApi
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        try {
            val count = upstream.read(buffer, offset, length)
            // A read of 0 bytes neither adds to the totals nor marks end of stream.
            if (count > 0) {
                bytes += count
                LiveTransferStats.received(key, count, SystemClock.elapsedRealtime())
            } else if (count == -1 && !ended) {
                ended = true
                Log.i(
                    "DORVONO_TEST",
                    "LIVE_HTTP_EOF key=$key bytes=$bytes elapsedMs=${SystemClock.elapsedRealtime() - started}"
                )
            }
            count
        } catch (error: Exception) {
            Log.i(
                "DORVONO_TEST",
                "LIVE_HTTP_READ_ERROR key=$key bytes=$bytes type=${error.javaClass.simpleName}"
            )
            throw error
        }

    @UnstableApi
    override fun getUri(): Uri? = upstream.uri

    @UnstableApi
    override fun getResponseHeaders(): MutableMap<String, MutableList<String>> =
        upstream.responseHeaders

    @UnstableApi
    override fun getResponseCode(): Int = upstream.responseCode

    @UnstableApi
    override fun setRequestProperty(name: String, value: String) {
        upstream.setRequestProperty(name, value)
    }

    @UnstableApi
    override fun clearRequestProperty(name: String) {
        upstream.clearRequestProperty(name)
    }

    @UnstableApi
    override fun clearAllRequestProperties() {
        upstream.clearAllRequestProperties()
    }

    @UnstableApi
    override fun close() {
        try {
            upstream.close()
        } finally {
            // The close line is logged only when this instance holds a registered open, so a
            // second close logs nothing.
            if (active) {
                Log.i(
                    "DORVONO_TEST",
                    "LIVE_HTTP_CLOSE key=$key bytes=$bytes eof=$ended elapsedMs=${SystemClock.elapsedRealtime() - started}"
                )
            }
            // release sits in finally so the tracker is decremented even when upstream.close
            // throws.
            release()
        }
    }

    private fun release() {
        if (active) {
            active = false
            LiveRequestTracker.closed(key)
        }
    }
}
