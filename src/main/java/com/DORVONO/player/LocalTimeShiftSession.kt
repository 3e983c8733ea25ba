/*
 * Relays one HTTP MPEG-TS stream through a single upstream connection. Each chunk the relay thread
 * reads goes to a small live queue, which the one attached live.ts client drains, and to a
 * recording queue, which the recorder thread drains. The recorder realigns to 188-byte packets,
 * learns the PMT and video PIDs from the stream, and writes files that it mostly cuts at
 * random-access or IDR video packets. It publishes those files into a budget-bounded deque under
 * `lock`, and a loopback HTTP thread serves the playlist, the live stream and the segments from
 * that deque. The relay waits for the live client before it connects upstream. `open` stops every
 * other session first, and `stop` closes the sockets, interrupts the threads and deletes the
 * session folder in the background.
 */
package com.DORVONO.player

import android.content.Context
import android.util.Log
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.ArrayDeque
import java.util.Collections
import java.util.LinkedHashSet
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Buffers one already-loaded raw MPEG-TS Live URL into short GOP-aligned local
 * segments and serves them to the player as a live sliding-window HLS Time-Shift.
 * Exactly one upstream connection is opened. All on-disk data belongs to this
 * viewing session and is deleted when it stops.
 *
 * Live playback starts immediately from a bounded recent-byte queue. The slower
 * recording queue feeds Time-Shift independently, so closing it cannot starve or
 * corrupt the already-visible provider stream.
 */
class LocalTimeShiftSession private constructor(
    context: Context,
    private val sourceUrl: String,
    private val channel: TvChannel,
    budgetMb: Int
) {
    /**
     * Byte budget from the policy; `seal` prunes the oldest segments whenever the retained total
     * goes above it.
     */
    private val limitBytes = LocalTimeShiftPolicy.budgetBytes(budgetMb)
    /**
     * Random hex path prefix; live.ts, live.m3u8 and segment requests must start with it, and any
     * other path gets 404.
     */
    private val token = UUID.randomUUID().toString().replace("-", "")
    /**
     * Unique per session; the "session-" prefix is what `start` matches when it deletes leftover
     * folders.
     */
    private val dir = File(context.cacheDir, "local_timeshift/session-${UUID.randomUUID()}")
    /**
     * Changed from true to false only once, by `stop`; every worker loop polls it.
     */
    private val active = AtomicBoolean(true)
    /**
     * Limits how many client handler threads run at once; `serve` answers requests beyond the
     * limit with 503 Busy.
     */
    private val clients = Semaphore(MAX_CLIENTS)
    private val lock = Any()
    /**
     * True while one live.ts client owns the bridge; the relay fills `liveChunks` only while this
     * is set.
     */
    private val liveClaimed = AtomicBoolean(false)
    /**
     * Released by the first live.ts client or by `stop`; the relay waits on it for up to 10 s
     * before it opens upstream.
     */
    private val liveReady = CountDownLatch(1)
    /**
     * The relay retries a full live queue every 500 ms for as long as a client is attached, so a
     * stalled live player also holds back upstream reads.
     */
    private val liveChunks = ArrayBlockingQueue<ByteArray>(128)
    /**
     * Acceptance is decided by `recorderAdmission`; a FULL result turns recording off for the rest
     * of the session.
     */
    private val recordingChunks = ArrayBlockingQueue<ByteArray>(RecorderChunkAdmission.CAPACITY_CHUNKS)

    /**
     * Published segments, oldest first, with ids that only increase; read and changed only under
     * `lock`.
     */
    private val segments = ArrayDeque<LocalTsSegment>()
    /**
     * Set in the recorder's finally block and passed to the playlist renderer.
     */
    private val finished = AtomicBoolean(false)
    /**
     * Set whenever the relay exits for any reason; it ends the live handler loop and is part of
     * the recorder input's keep-reading condition.
     */
    private val upstreamEnded = AtomicBoolean(false)
    /**
     * Set once, when the recording queue saturates; after that, chunks go only to the live queue.
     */
    private val recorderStopped = AtomicBoolean(false)
    private val recorderAdmission = RecorderChunkAdmission()
    /**
     * These three thread references are set in `start` and joined by the cleanup thread in `stop`.
     */
    private var captureThread: Thread? = null
    private var recorderThread: Thread? = null
    private var serverThread: Thread? = null
    /**
     * Kept in filesDir, outside the cacheDir session folder, so `stop` does not delete it.
     */
    private val diagnostics = RecorderDiagnostics(File(context.filesDir, "dorvono_recorder_diagnostics.log"))

    private val sessionId = UUID.randomUUID().toString().take(8)
    private val metricsStartNs = System.nanoTime()
    /**
     * `producedBytes` counts every upstream read, `admittedBytes` counts the reads the recorder
     * queue accepted, and `consumedBytes` counts what the recorder processed; the gaps show drops
     * and backlog.
     */
    private val producedBytes = AtomicLong()
    private val admittedBytes = AtomicLong()
    private val consumedBytes = AtomicLong()
    /**
     * Source of `idleConsumerMs` in `metricLine`; updated after each block the recorder processes.
     */
    @Volatile private var lastConsumerProgressNs = metricsStartNs
    @Volatile private var maxBlockMs = 0L
    @Volatile private var maxSealMs = 0L
    @Volatile private var maxPruneMs = 0L
    /**
     * Written only by the relay thread.
     */
    private var peakQueueDepth = 0
    /**
     * Limits SEGMENT_EXPIRED logging to once every 10 s.
     */
    @Volatile private var lastExpiredNoticeNs = 0L
    /**
     * Heartbeats are logged every 30 s; pressure is logged every 5 s and saved every 30 s.
     */
    private var lastHeartbeatNs = metricsStartNs
    private var lastSavedPressureNs = 0L
    private var lastPressureLogNs = 0L

    fun reportLocalPlaybackError(codeName: String, refreshing: Boolean) {
        // Keeps the first 52 characters, then only uppercase letters, digits and underscores; for
        // example, "timeout" filters to blank and becomes "UNKNOWN".
        val error = codeName.take(52).filter { it.isUpperCase() || it.isDigit() || it == '_' }.ifBlank { "UNKNOWN" }
        val details = "code=$error refreshing=$refreshing ${metricLine(System.nanoTime())}"
        Log.w(TAG, "RECORDER_PLAYER_ERROR $details")
        diagnostics.recordAsync("PLAYER_ERROR", details)
    }

    fun reportPauseAutoResume(reason: String, elapsedMs: Long, movedForward: Boolean) {
        // Any reason other than OLDEST_EDGE is logged as TIME_LIMIT, so only those two values
        // reach the log.
        val normalized = when (reason) { "OLDEST_EDGE" -> "OLDEST_EDGE"; else -> "TIME_LIMIT" }
        val details = "reason=$normalized elapsedMs=$elapsedMs movedForward=$movedForward ${metricLine(System.nanoTime())}"
        Log.i(TAG, "RECORDER_PAUSE_GUARD $details")
        diagnostics.recordAsync("PAUSE_GUARD", details)
    }

    fun reportWindowAdvance() {
        // Logs and saves a metrics line each time the caller reports that the window advanced.
        val details = metricLine(System.nanoTime())
        Log.i(TAG, "RECORDER_WINDOW_ADVANCE $details")
        diagnostics.recordAsync("WINDOW_ADVANCE", details)
    }
    /**
     * Sum of `byteSize` over `segments`; always changed together with the deque while `lock` is
     * held.
     */
    private val retainedBytes = AtomicLong()
    val originUrl: String get() = sourceUrl
    private var nextId = 1L
    /**
     * Null before `start`; both URLs then show port 0.
     */
    @Volatile private var listener: ServerSocket? = null
    /**
     * Stored so that `stop` can disconnect it and unblock a pending upstream read.
     */
    @Volatile private var connection: HttpURLConnection? = null
    /**
     * The most recent human-readable reason; several threads write it, and any non-null value
     * makes `isReady` false.
     */
    @Volatile var failure: String? = null
        private set

    val liveUrl: String get() =
        "http://127.0.0.1:${listener?.localPort ?: 0}/$token/live.ts"

    /**
     * Converts nanosecond gaps to milliseconds; `coerceAtLeast` keeps them from going negative.
     * For example, 2_500_000_000 ns after start gives ageMs=2500.
     */
    private fun metricLine(nowNs: Long): String {
        val elapsedMs = ((nowNs - metricsStartNs).coerceAtLeast(0L)) / 1_000_000L
        val idleMs = ((nowNs - lastConsumerProgressNs).coerceAtLeast(0L)) / 1_000_000L
        return "sid=$sessionId depth=${recordingChunks.size} peak=$peakQueueDepth liveAttached=${liveClaimed.get()} active=${active.get()} ageMs=$elapsedMs producedKB=${producedBytes.get() / 1024L} admittedKB=${admittedBytes.get() / 1024L} consumedKB=${consumedBytes.get() / 1024L} idleConsumerMs=$idleMs maxBlockMs=$maxBlockMs maxSealMs=$maxSealMs maxPruneMs=$maxPruneMs"
    }
    val playlistUrl: String get() =
        "http://127.0.0.1:${listener?.localPort ?: 0}/$token/live.m3u8"
    /**
     * Read under `lock` so the value matches the deque contents that `seal` last published.
     */
    val bufferedBytes: Long get() = synchronized(lock) { retainedBytes.get() }
    val bufferedSegmentCount: Int get() = synchronized(lock) { segments.size }
    /**
     * True only when the minimum segment count is reached and the session is running, unfinished
     * and without a failure.
     */
    val isReady: Boolean get() = ready && active.get() && !finished.get() && failure == null
    val isRunning: Boolean get() = active.get()
    /**
     * Set by `seal` once `MIN_SEGMENTS` files exist; cleared by `stop`.
     */
    @Volatile private var ready = false

    /**
     * Returns false without a failure message if a folder cannot be created; the storage check is
     * the only early exit that sets one.
     */
    private fun start(): Boolean {
        val root = dir.parentFile ?: return false
        if (!root.exists() && !root.mkdirs()) return false
        // Leftover session folders are removed, except those still owned by an active session.
        root.listFiles()
            ?.filter { it.isDirectory && it.name.startsWith("session-") && it.absolutePath !in activeFolders }
            ?.forEach { it.deleteRecursively() }
        // The budget is passed in megabytes along with the usable space of the parent folder.
        if (!LocalTimeShiftPolicy.canStart(limitBytes.toInt() / (1024 * 1024), root.usableSpace)) {
            failure = "Insufficient free storage (512 MB must remain free)."
            return false
        }
        if (!dir.mkdirs()) return false
        // Registered before any thread starts, so another session's leftover cleanup skips this
        // folder and `stopAll` can reach this session.
        activeFolders.add(dir.absolutePath); activeSessions.register(this)
        return try {
            // Port 0 picks a free port on loopback with a backlog of 4; the 1 s accept timeout
            // lets `serve` recheck `active` every second.
            listener = ServerSocket(0, 4, InetAddress.getByName("127.0.0.1")).apply { soTimeout = 1000 }
            // The server and recorder threads start before the relay, so both are waiting when the
            // first chunk arrives.
            serverThread = Thread({ serve() }, "dorvono-ts-http").apply { isDaemon = true; start() }
            recorderThread = Thread({ recordFromQueue() }, "dorvono-ts-recorder").apply { isDaemon = true; start() }
            Log.i(TAG, "RECORDER_START sid=$sessionId queueChunks=256 bufferedWaitMs=2000")
            captureThread = Thread({ relaySingleUpstream() }, "dorvono-ts-relay").apply { isDaemon = true; start() }
            true
        } catch (error: Exception) {
            // `stop` undoes the registration and schedules deletion of the folder already created.
            failure = "Local time-shift could not start: ${error.javaClass.simpleName}"
            stop("START_FAILED")
            false
        }
    }

    fun awaitReady(timeoutMs: Long = 25_000): Boolean {
        // Polls every 150 ms, so the default 25 s allows about 167 checks. It exits early on stop,
        // finish, failure or interrupt and re-evaluates `isReady` at the end.
        val deadline = System.nanoTime() + timeoutMs * 1_000_000L
        while (active.get() && !ready && !finished.get() && failure == null && System.nanoTime() < deadline) {
            try { Thread.sleep(150) } catch (_: InterruptedException) { return false }
        }
        return isReady
    }

    /**
     * Returns a copy, so callers can iterate it without holding `lock`.
     */
    fun snapshot(): List<LocalTsSegment> = synchronized(lock) { segments.toList() }

    /**
     * Stops the session; threads are joined and session files deleted on a
     * background cleanup thread.
     */
    fun stop(reason: String = "EXPLICIT") {
        // `getAndSet` makes repeated calls do nothing after the first.
        if (!active.getAndSet(false)) return
        val details = "${metricLine(System.nanoTime())} reason=$reason"
        Log.i(TAG, "SESSION_STOP $details")
        diagnostics.recordAsync("SESSION_STOP", details)
        ready = false
        // Disconnecting unblocks the relay's read, and the latch release lets a relay still
        // waiting for a live client wake up and see `active` is false.
        connection?.disconnect()
        liveReady.countDown()
        // Closing the socket makes a blocked `accept` throw, which ends the `serve` loop.
        runCatching { listener?.close() }
        captureThread?.interrupt()
        recorderThread?.interrupt()
        serverThread?.interrupt()
        // Joins each worker for up to 2 s, so deletion can start about 6 s after `stop` at worst.
        Thread({
            try {
                runCatching { captureThread?.join(2_000) }
                runCatching { recorderThread?.join(2_000) }
                runCatching { serverThread?.join(2_000) }
                var cleaned = false
                // Up to four delete attempts, with waits of 300, 600, 900 and 1200 ms after each
                // failed attempt.
                repeat(4) { attempt ->
                    if (!cleaned) {
                        cleaned = runCatching { dir.deleteRecursively() }.getOrDefault(false)
                        if (!cleaned) {
                            runCatching { Thread.sleep(300L * (attempt + 1)) }
                        }
                    }
                }
                // Counts as done if deletion reported success or the folder no longer exists.
                if (cleaned || !dir.exists()) Log.i(TAG, "SESSION_CLEANUP_DONE sid=$sessionId")
                else Log.w(TAG, "SESSION_CLEANUP_FAILED sid=$sessionId remainingFiles=true")
            } finally {
                // Runs even if the cleanup throws, so the folder and session never stay
                // registered.
                activeFolders.remove(dir.absolutePath); activeSessions.unregister(this)
            }
        }, "dorvono-ts-cleanup").apply { isDaemon = true; start() }
    }

    // Exactly one connection; the same bytes feed the low-latency
    // Live bridge and the independent, lossy recording queue.
    private fun relaySingleUpstream() {
        try {
            // With no live client after 10 s, the relay never connects upstream; it sets a failure
            // only if the session is still active.
            if (!liveReady.await(10, TimeUnit.SECONDS) || !active.get()) {
                if (active.get()) failure = "Live player did not connect to Time-Shift bridge"
                return
            }
            // Redirects are followed; a connect longer than 10 s or a silent read longer than 20 s
            // throws into the catch below.
            val opened = (URL(sourceUrl).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000; readTimeout = 20_000
                instanceFollowRedirects = true
                // A null or blank user agent falls back to "DORVONO/1.0".
                setRequestProperty("User-Agent", channel.userAgent?.ifBlank { "DORVONO/1.0" } ?: "DORVONO/1.0")
                // A Referer header is sent only when the channel has a non-blank value.
                channel.referer?.takeIf { it.isNotBlank() }?.let { setRequestProperty("Referer", it) }
            }
            // Stored before `connect`, so `stop` can disconnect a connection attempt that is still
            // pending.
            connection = opened
            opened.connect()
            // Any non-2xx status becomes a bridge failure through the catch below.
            if (opened.responseCode !in 200..299) {
                throw IllegalStateException("Provider stream returned HTTP ${opened.responseCode}")
            }
            opened.inputStream.use { upstream ->
                val buffer = ByteArray(65_536)
                while (active.get()) {
                    val read = upstream.read(buffer)
                    if (read < 0) break
                    if (read == 0) continue
                    // Copied because `buffer` is reused; both queues share the same copy, which is
                    // not changed afterward.
                    val chunk = buffer.copyOf(read)
                    producedBytes.addAndGet(read.toLong())
                    // Offers to the live queue only while a client is attached; if the client
                    // detaches during the retries, the loop ends and the chunk goes only to the
                    // recorder.
                    while (active.get() && liveClaimed.get()) {
                        if (liveChunks.offer(chunk, 500, TimeUnit.MILLISECONDS)) break
                    }
                    if (recorderStopped.get()) continue
                    // Captured before the offer, for the saturation log line.
                    val attachedAtOffer = liveClaimed.get()
                    // Passes the recording queue, the chunk, a keep-trying condition and a
                    // live-attached check to the admission helper.
                    val admission = recorderAdmission.offer(
                        recordingChunks,
                        chunk,
                        { active.get() && !recorderStopped.get() },
                        { liveClaimed.get() }
                    )
                    if (admission == RecorderChunkAdmission.Result.ACCEPTED) {
                        admittedBytes.addAndGet(read.toLong())
                    }
                    val depth = recordingChunks.size
                    if (depth > peakQueueDepth) peakQueueDepth = depth
                    val now = System.nanoTime()
                    // When the queue holds at least 192 chunks, pressure is logged at most every 5
                    // s and saved at most every 30 s.
                    if (depth >= 192 && now - lastPressureLogNs >= 5_000_000_000L) {
                        lastPressureLogNs = now
                        val line = metricLine(now)
                        Log.i(TAG, "RECORDER_QUEUE_PRESSURE $line")
                        if (now - lastSavedPressureNs >= 30_000_000_000L) {
                            lastSavedPressureNs = now
                            diagnostics.recordAsync("PRESSURE", line)
                        }
                    }
                    // Saturation turns off disk capture, drops the queued data and records a
                    // failure, while live relaying continues. The recorder's input condition then
                    // becomes false.
                    if (admission == RecorderChunkAdmission.Result.FULL && active.get() && !recorderStopped.get()) {
                        val depthAtFailure = recordingChunks.size
                        recorderStopped.set(true)
                        recordingChunks.clear()
                        failure = "Recorder could not keep up; Live TV continues (disk queue full)"
                        val details = "${metricLine(System.nanoTime())} queuedAtFail=$depthAtFailure attachedAtOffer=$attachedAtOffer"
                        Log.w(TAG, "Recorder queue saturated $details; disabling disk capture")
                        diagnostics.recordAsync("SATURATED", details)
                    }
                }
            }
        } catch (error: Exception) {
            // Errors raised after `stop` are expected from the disconnect and are not reported.
            if (active.get()) {
                failure = "Local stream bridge stopped (${error.javaClass.simpleName}); retrying direct Live TV"
                val details = "${metricLine(System.nanoTime())} errorType=${error.javaClass.simpleName}"
                Log.w(TAG, "Live bridge stopped $details")
                diagnostics.recordAsync("BRIDGE_ERROR", details)
            }
        } finally {
            // Runs on every exit path, including the early return when no live client connected.
            upstreamEnded.set(true); connection?.disconnect()
        }
    }

    // Independent recorder consumes a bounded queue.  If it falls behind, we
    // drop recorder-only data rather than throttling upstream or the
    // already-running low-latency live player.
    private fun recordFromQueue() {
        // All recorder state is local to this thread; `begin` and `seal` are closures over it.
        var current = File(dir, "current.tmp")
        var out: BufferedOutputStream? = null
        var segStartNs = 0L
        var segBytes = 0L
        // Stays -1 until the tables are parsed; `isAlignedVideo` needs `videoPid >= 0`, so nothing
        // is cut before then.
        var pmtPid = -1
        var videoPid = -1
        var hevcVideo = false
        // `pmtPacket` holds the last PID-0 packet that gave a PMT PID, and `videoPacket` the last
        // PMT-PID packet that gave a video stream; `begin` writes both at the start of every file.
        var pmtPacket: ByteArray? = null
        var videoPacket: ByteArray? = null
        // Bytes carried over to the next block: a partial packet, or data not yet synchronized.
        var pending = ByteArray(0)
        var synced = false
        var lastStorageCheckNs = 0L
        var recorderStarted = false
        // Always writes to current.tmp; `segBytes` includes the table packets written at the
        // start.
        fun begin(startNs: Long) {
            current = File(dir, "current.tmp")
            out = BufferedOutputStream(FileOutputStream(current), 64 * 1024)
            segStartNs = startNs
            segBytes = 0L
            pmtPacket?.let { out!!.write(it); segBytes += it.size }
            videoPacket?.let { out!!.write(it); segBytes += it.size }
        }
        fun seal(endNs: Long) {
            val sealStarted = System.nanoTime()
            // Duration in seconds; for example, 4_200_000_000 ns gives 4.2.
            val duration = ((endNs - segStartNs) / 1e9)
            val stream = out ?: return
            stream.flush(); stream.close(); out = null
            // Segments shorter than 0.75 s or smaller than ten packets are discarded.
            if (duration < 0.75 || segBytes < TsPacketInspector.PACKET * 10L) { current.delete(); maxSealMs = maxOf(maxSealMs, (System.nanoTime() - sealStarted) / 1_000_000L); return }
            // Ids advance only for kept segments, so published ids are consecutive and match the
            // s<id>.ts regex in `handle`.
            val id = nextId++
            val final = File(dir, "s$id.ts")
            // A failed rename throws to the outer catch, which ends recording.
            if (!current.renameTo(final)) throw IllegalStateException("Could not finalize TS segment")
            val segmentBytes = segBytes
            val indexAcquired = System.nanoTime()
            synchronized(lock) {
                // The listed duration is capped at 12 s even when the file covers more time.
                segments.addLast(LocalTsSegment(id, duration.coerceAtMost(12.0), segmentBytes))
                retainedBytes.addAndGet(segmentBytes)
                // Drops the oldest files while over budget or low on free space, but never goes
                // below three segments. Example: with a 100 MB limit, 104 MB retained and a 5 MB
                // oldest file, one removal leaves 99 MB.
                while ((retainedBytes.get() > limitBytes || !LocalTimeShiftPolicy.canWriteMore(dir.usableSpace)) && segments.size > MIN_SEGMENTS) {
                    val old = segments.removeFirst()
                    File(dir, "s${old.id}.ts").delete()
                    retainedBytes.addAndGet(-old.byteSize)
                }
                // Pruning could not restore the limits, so recording ends with a storage failure.
                if (retainedBytes.get() > limitBytes || !LocalTimeShiftPolicy.canWriteMore(dir.usableSpace)) {
                    throw IllegalStateException("Time-Shift storage reserve reached")
                }
                ready = segments.size >= MIN_SEGMENTS
            }
            maxPruneMs = maxOf(maxPruneMs, (System.nanoTime() - indexAcquired) / 1_000_000L)
            maxSealMs = maxOf(maxSealMs, (System.nanoTime() - sealStarted) / 1_000_000L)
        }
        try {
            // On Android, a positive value is a slightly lower priority than the default.
            android.os.Process.setThreadPriority(1)
            val buffer = ByteArray(65_536)
            val packet = ByteArray(TsPacketInspector.PACKET)
            // Keeps reading while the session is active and not saturated, and after upstream ends
            // keeps reading only while queued chunks remain.
            val input = QueueChunkInputStream(recordingChunks) { active.get() && !recorderStopped.get() && (!upstreamEnded.get() || recordingChunks.isNotEmpty()) }
            input.use { stream ->
                while (active.get()) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    if (read == 0) continue
                    val blockStartNs = System.nanoTime()
                    // A new array each block: the carried-over bytes followed by the new read.
                    val merged = ByteArray(pending.size + read)
                    pending.copyInto(merged)
                    buffer.copyInto(merged, pending.size, 0, read)
                    var offset = 0
                    // The sync search covers indices below `size - 376`; a block shorter than that
                    // finds nothing and is kept in `pending`, up to 1 MiB.
                    if (!synced) {
                        // A live provider may begin in the middle of a TS packet;
                        // find the first synchronized MPEG-TS position and discard
                        // only the pre-sync prefix.
                        val found = (0 until (merged.size - 2 * TsPacketInspector.PACKET).coerceAtLeast(0)).firstOrNull { index ->
                            TsPacketInspector.synchronizedAt(merged, index, merged.size)
                        }
                        if (found == null) {
                            if (merged.size > 1_048_576) throw IllegalStateException("Stream is not raw MPEG-TS")
                            pending = merged; continue
                        }
                        // `recorderStarted` is set only after the first sync; the finally block
                        // uses it to decide whether to report that the source ended.
                        offset = found; synced = true; recorderStarted = true
                    }
                    val packetsNs = System.nanoTime()
                    // Write whole packets directly from the freshly allocated merged array.
                    // Reuse one 188-byte scratch buffer only for packet parsing.
                    var segmentStart = offset
                    // Processes whole packets only; a trailing partial packet becomes `pending`.
                    while (active.get() && offset + TsPacketInspector.PACKET <= merged.size) {
                        // A missing sync byte flushes the packets so far, skips one byte and
                        // clears `synced`. For example, a bad byte at offset 376 writes bytes 0 to
                        // 375, and the search resumes at 377 on the next block.
                        if (merged[offset].toInt() != 0x47) {
                            if (offset > segmentStart) out?.write(merged, segmentStart, offset - segmentStart)
                            offset++
                            synced = false
                            segmentStart = offset
                            break
                        }
                        // The 13-bit PID comes from bytes 1 and 2, and bit 0x40 of byte 1 marks
                        // the start of a payload, per the MPEG-TS header layout.
                        val pid = ((merged[offset + 1].toInt() and 0x1F) shl 8) or (merged[offset + 2].toInt() and 0xFF)
                        val payloadStart = (merged[offset + 1].toInt() and 0x40) != 0
                        // `&&` binds before `||`, so the payload-start test applies only to video
                        // packets; PID-0 and PMT packets are always copied for parsing.
                        if (pid == 0 || pid == pmtPid || pid == videoPid && payloadStart) {
                            System.arraycopy(merged, offset, packet, 0, TsPacketInspector.PACKET)
                            if (pid == 0) TsPacketInspector.pmtPid(packet)?.let { pmtPid = it; pmtPacket = packet.copyOf() }
                            else if (pid == pmtPid) TsPacketInspector.videoStream(packet, pmtPid)?.let { videoPid = it.first; hevcVideo = TsPacketInspector.isHevc(it.second); videoPacket = packet.copyOf() }
                        }
                        // Every packet in a block shares one timestamp, so durations are measured
                        // per block. On the first packet, `segStartNs` is still 0; if that packet
                        // is a cut point, the file just begun is sealed at zero duration and
                        // discarded.
                        val elapsedNs = packetsNs - segStartNs
                        val isAlignedVideo = pid == videoPid && videoPid >= 0 && payloadStart
                        // Reads the scratch `packet`, which holds the current packet because
                        // aligned video packets are always copied above.
                        val canCutGop = isAlignedVideo && (TsPacketInspector.randomAccess(packet) || TsPacketInspector.containsIdr(packet, hevcVideo))
                        // Cut at a random-access or IDR packet after 4 s, at any payload-start
                        // video packet after 10 s, or after 24 MiB if at least 0.75 s has passed.
                        // For example, at 5 s a non-key payload start waits for a keyframe or the
                        // 10 s limit.
                        val shouldCut = elapsedNs >= SEGMENT_GOAL_NS && canCutGop ||
                            elapsedNs >= SEGMENT_MAX_NS && isAlignedVideo ||
                            segBytes >= MAX_SEGMENT_BYTES && isAlignedVideo && elapsedNs >= 750_000_000L
                        if (out == null) begin(packetsNs)
                        if (shouldCut) {
                            // The cutting packet is not written here; it becomes the first packet
                            // of the next file, after the tables `begin` writes.
                            if (offset > segmentStart) out?.write(merged, segmentStart, offset - segmentStart)
                            seal(packetsNs); segmentStart = offset; begin(packetsNs)
                        }
                        segBytes += TsPacketInspector.PACKET
                        offset += TsPacketInspector.PACKET
                    }
                    // After this block's packets are written, more than 48 MiB in one file is
                    // treated as a fatal error.
                    if (offset > segmentStart) out?.write(merged, segmentStart, offset - segmentStart)
                    // Hard ceiling on the size of a single segment.
                    if (segBytes > MAX_SEGMENT_BYTES * 2L) throw IllegalStateException("Time-Shift exceeded safe segment limit")
                    // Checks free space at most every 2 s.
                    if (packetsNs - lastStorageCheckNs >= 2_000_000_000L) {
                        if (!LocalTimeShiftPolicy.canWriteMore(dir.usableSpace)) {
                            throw IllegalStateException("Time-Shift storage reserve reached")
                        }
                        lastStorageCheckNs = packetsNs
                    }
                    pending = merged.copyOfRange(offset, merged.size)
                    if (!synced && pending.size > 1_048_576) throw IllegalStateException("Lost MPEG-TS packet synchronization")
                    // Counts only the newly read bytes, not the carried-over ones.
                    consumedBytes.addAndGet(read.toLong())
                    lastConsumerProgressNs = System.nanoTime()
                    maxBlockMs = maxOf(maxBlockMs, (lastConsumerProgressNs - blockStartNs) / 1_000_000L)
                    // Saves a heartbeat with the retained size every 30 s; `bufferedBytes` takes
                    // `lock`.
                    if (lastConsumerProgressNs - lastHeartbeatNs >= 30_000_000_000L) {
                        lastHeartbeatNs = lastConsumerProgressNs
                        diagnostics.recordAsync("HEARTBEAT", "${metricLine(lastConsumerProgressNs)} retainedKB=${bufferedBytes / 1024L}")
                    }
                }
            }
        } catch (again: Exception) {
            if (active.get()) {
                val message = again.message
                // The non-TS error gets its own user message; other messages are cut to 90
                // characters.
                failure = if (message == "Stream is not raw MPEG-TS")
                    "Unsupported stream format: use ordinary Live TV or provider DVR."
                else "Local buffer stopped: ${message?.take(90) ?: again.javaClass.simpleName}"
                val details = "${metricLine(System.nanoTime())} errorType=${again.javaClass.simpleName}"
                Log.w(TAG, "Local buffer stopped $details; ordinary playback remains available")
                diagnostics.recordAsync("CONSUMER_ERROR", details)
            }
        }
        finally {
            // Closes and deletes the unfinished file, so a partial segment is never published.
            runCatching { out?.close() }; runCatching { current.delete() }
            finished.set(true)
            // Reports the source as ended only if recording had synced, upstream had ended and no
            // earlier failure was set.
            if (active.get() && failure == null && recorderStarted && upstreamEnded.get()) failure = "The source stream ended."
        }
    }

    // Small loopback HTTP server for the player's HLS requests.
    private fun serve() {
        // `accept` wakes every second through the socket timeout so the loop can recheck `active`.
        val server = listener ?: return
        while (active.get()) {
            try {
                val client = server.accept()
                // `tryAcquire` does not block: a fourth concurrent client gets 503 Busy at once,
                // and each handler releases its permit in `finally`.
                if (!clients.tryAcquire()) { client.use { send(it, 503, "text/plain", "Busy".toByteArray()) }; continue }
                Thread({
                    // A SocketException means the client went away and is ignored.
                    try { handle(client) } catch (_: SocketException) { } catch (error: Exception) { if (active.get()) Log.w(TAG, "Local client read ended (${error.javaClass.simpleName})") } finally { clients.release() }
                }, "dorvono-ts-client").apply { isDaemon = true; start() }
            } catch (_: SocketTimeoutException) {
            } catch (error: Exception) {
                if (active.get()) Log.w(TAG, "Local playlist listener closed (${error.javaClass.simpleName})")
            }
        }
    }

    private fun handle(client: Socket) {
        client.use {
            // 5 s limit for reading the request line and headers.
            client.soTimeout = 5_000
            val reader = BufferedReader(InputStreamReader(client.getInputStream(), Charsets.US_ASCII))
            // Caps the request line at 2048 characters and splits on spaces; for example, "GET
            // /t/live.m3u8 HTTP/1.1" gives three parts.
            val request = reader.readLine()?.take(2048).orEmpty().split(' ')
            // Skip at most 40 header lines, up to the blank line.
            for (line in 0 until 40) { if (reader.readLine().isNullOrEmpty()) break }
            // Headers are consumed before any reply; any method but GET gets 405.
            if (request.size < 2 || request[0] != "GET") return send(client, 405, "text/plain", "GET required".toByteArray())
            val path = request[1].substringBefore('?')
            if (path == "/$token/live.ts") {
                // Only one live client at a time; a second gets 503 until the first disconnects.
                if (!liveClaimed.compareAndSet(false, true)) return send(client, 503, "text/plain", "Live bridge is busy".toByteArray())
                // Drops stale chunks from an earlier client before streaming starts.
                liveChunks.clear()
                try {
                    // No Content-Length is sent; the body runs until the connection closes.
                    client.getOutputStream().write((
                        "HTTP/1.1 200 OK\r\nContent-Type: video/mp2t\r\n" +
                            "Cache-Control: no-store\r\nConnection: close\r\n\r\n"
                        ).toByteArray(Charsets.US_ASCII))
                    client.getOutputStream().flush()
                    // Only the first release counts, since the latch starts at one; it lets the
                    // relay connect upstream.
                    liveReady.countDown()
                    // Polls every 500 ms so that stop or end of upstream is noticed even when no
                    // data arrives.
                    while (active.get() && !upstreamEnded.get()) {
                        val chunk = liveChunks.poll(500, TimeUnit.MILLISECONDS) ?: continue
                        client.getOutputStream().write(chunk)
                    }
                } catch (error: Exception) {
                    if (active.get()) Log.i(TAG, "Live bridge client disconnected (${error.javaClass.simpleName})")
                } finally {
                    // Releasing the claim stops the relay from offering chunks to the live queue;
                    // unsent chunks are dropped.
                    liveClaimed.set(false)
                    liveChunks.clear()
                }
                return
            }
            if (path == "/$token/live.m3u8") {
                // Renders from a copy, so `lock` is not held while the playlist is built.
                val current = synchronized(lock) { segments.toList() }
                return send(client, 200, "application/vnd.apple.mpegurl", LocalHlsPlaylist.render(current, finished.get()).toByteArray())
            }
            // Any path other than a numeric segment under the token gets 404.
            val id = Regex("^/$token/s([0-9]+)\\.ts$").matchEntire(path)?.groupValues?.get(1)?.toLongOrNull()
                ?: return send(client, 404, "text/plain", "Not found".toByteArray())
            // The index lookup and the file open happen under `lock`, so pruning in `seal` cannot
            // come between them.
            val file = synchronized(lock) { segments.firstOrNull { it.id == id }?.let { runCatching { FileInputStream(File(dir, "s${id}.ts")) }.getOrNull() } }
            // A segment missing from the index is answered 410; logging is limited to once every
            // 10 s.
            if (file == null) {
                val now = System.nanoTime()
                if (now - lastExpiredNoticeNs >= 10_000_000_000L) {
                    lastExpiredNoticeNs = now
                    val window = synchronized(lock) { "oldestId=${segments.firstOrNull()?.id ?: 0L} newestId=${segments.lastOrNull()?.id ?: 0L}" }
                    val details = "sid=$sessionId requestedId=$id $window ${metricLine(now)}"
                    Log.w(TAG, "RECORDER_SEGMENT_EXPIRED $details")
                    diagnostics.recordAsync("SEGMENT_EXPIRED", details)
                }
                return send(client, 410, "text/plain", "Segment expired".toByteArray())
            }
            // The length comes from the open file channel; the body is copied in 64 KiB chunks.
            file.use { input ->
                client.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: video/mp2t\r\nContent-Length: ${input.channel.size()}\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n").toByteArray(Charsets.US_ASCII))
                input.copyTo(client.getOutputStream(), 65_536); client.getOutputStream().flush()
            }
        }
    }

    private fun send(client: Socket, code: Int, type: String, body: ByteArray) {
        // Any code not listed, which here means 503, is labelled Service Unavailable.
        val text = when (code) { 200 -> "OK"; 404 -> "Not Found"; 405 -> "Method Not Allowed"; 410 -> "Gone"; else -> "Service Unavailable" }
        client.getOutputStream().write(("HTTP/1.1 $code $text\r\nContent-Type: $type\r\nContent-Length: ${body.size}\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n").toByteArray(Charsets.US_ASCII))
        client.getOutputStream().write(body); client.getOutputStream().flush()
    }

    companion object {
        private const val TAG = "DORVONO_LOCAL_TIMESHIFT"
        /**
         * Cuts wait for a keyframe after 4 s, force a cut at 10 s, and apply the 24 MiB size rule.
         */
        private const val SEGMENT_GOAL_NS = 4_000_000_000L
        private const val SEGMENT_MAX_NS = 10_000_000_000L
        private const val MAX_SEGMENT_BYTES = 24L * 1024L * 1024L

        // Segments required before the session reports itself ready.
        private const val MIN_SEGMENTS = 3
        /**
         * Also the number of permits in `clients`.
         */
        private const val MAX_CLIENTS = 3
        /**
         * Shared by all sessions in the process; `start` checks it before it deletes leftover
         * folders.
         */
        private val activeFolders = Collections.synchronizedSet(LinkedHashSet<String>())
        private val activeSessions = ActiveTimeShiftSessions<LocalTimeShiftSession>()

        fun stopAllOnBackground() {
            // Stops every registered session with the reason BACKGROUND.
            activeSessions.stopAll { it.stop("BACKGROUND") }
        }

        fun open(context: Context, url: String, channel: TvChannel, budgetMb: Int): LocalTimeShiftSession? {
            // Returns null for a URL the policy rejects, without touching running sessions.
            if (!LocalTimeShiftPolicy.isCompatibleRawTs(url)) return null
            // Stops every registered session first, so the new one starts alone.
            activeSessions.stopAll { it.stop("REPLACED") }
            // Returns null when `start` fails, so its failure message is not visible to the
            // caller.
            return LocalTimeShiftSession(context.applicationContext, url, channel, budgetMb).takeIf(LocalTimeShiftSession::start)
        }
    }
}
