/*
 * Runs a foreground service that saves a live stream into a timestamped .ts file under the app's
 * external Movies folder. The companion helpers send a start or stop intent. A start shows the
 * notification, fills the shared RecordingState, launches a worker thread running record and can
 * also launch a timer thread that calls stopRecording at a wall-clock time. record picks one of
 * two paths: for HLS it follows a master playlist to its highest-bandwidth variant and keeps
 * polling for new segments, and otherwise it copies the HTTP body directly. The running flag is
 * the stop signal that the copy loops read.
 */
package com.DORVONO.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

class RecordingService : Service() {
    /**
     * Set only after a non-blank URL is accepted. It blocks a second start and is read across
     * threads, which is why it is atomic.
     */
    private val running = AtomicBoolean(false)
    private var worker: Thread? = null
    private var stopWorker: Thread? = null

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                // A start during a recording is dropped, so the first URL keeps recording and the
                // new extras are ignored.
                if (running.get()) return START_NOT_STICKY
                // intent cannot be null here because its action matched.
                val url = intent!!.getStringExtra(EXTRA_URL).orEmpty()
                val name = intent.getStringExtra(EXTRA_NAME).orEmpty().ifBlank { "Channel" }
                // A foreground start must reach startForeground, even for a request that is dropped.
                startForeground(NOTIFICATION_ID, notification("Recording $name"))
                if (url.isBlank()) {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                    return START_NOT_STICKY
                }
                running.set(true)
                RecordingState.isRecording = true
                RecordingState.channelName = name
                RecordingState.lastMessage = "Recording"
                worker = Thread { record(url, name) }.also { it.start() }
                val stopAt = intent.getLongExtra(EXTRA_STOP_AT, 0L)
                // An absent extra reads as 0, which never exceeds the clock, so no timer starts. A
                // stopAt 90000 ms ahead sleeps about 90 s.
                if (stopAt > DORVONOClock.nowMillis()) {
                    stopWorker?.interrupt()
                    stopWorker = Thread {
                        try {
                            // coerceAtLeast(1) keeps the sleep positive if the clock passes stopAt
                            // between the check and this line.
                            Thread.sleep((stopAt - DORVONOClock.nowMillis()).coerceAtLeast(1L))
                            // If the stream already ended by itself, the timer wakes and does
                            // nothing.
                            if (running.get()) stopRecording("Scheduled recording completed")
                        } catch (e: InterruptedException) {
                        }
                    }.also { it.start() }
                }
            }
            STOP_ACTION -> stopRecording("Recording stopped")
        }
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Clears the shared state even when the service is destroyed without going through
        // stopRecording.
        running.set(false)
        RecordingState.isRecording = false
        super.onDestroy()
    }

    private fun record(streamUrl: String, name: String) {
        val dir = File(getExternalFilesDir(Environment.DIRECTORY_MOVIES), "DORVONO").apply { mkdirs() }
        // Characters outside the allowed set become underscores, so "News: 24/7" becomes "News_
        // 24_7". The name is then cut to 70 characters and trimmed, and a blank result falls back
        // to "Channel".
        val safe = name.replace(Regex("[^A-Za-z0-9._ -]"), "_").take(70).trim().ifBlank { "Channel" }
        // Locale.US keeps the digits ASCII. Two recordings of the same name within one second get
        // the same path, and FileOutputStream truncates the earlier file.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val file = File(dir, "${safe}_${stamp}.ts")
        // Published before any download, so the UI can show the path while bytes are still
        // arriving.
        RecordingState.lastFilePath = file.absolutePath

        try {
            BufferedOutputStream(FileOutputStream(file), 256 * 1024).use { output ->
                if (looksLikeHls(streamUrl)) recordHls(streamUrl, output) else recordDirect(streamUrl, output)
            }
            // running is cleared by stopRecording before the loops exit, so false here means a
            // user or timer stop, which has set its own message, and true means the stream ended
            // by itself.
            if (running.get()) RecordingState.lastMessage = "Recording completed"
        } catch (e: Exception) {
            // A stop interrupts the worker's sleep or download; that is no error.
            if (running.get()) RecordingState.lastMessage = "Recording error: ${e.message ?: "Unknown error"}"
            // Only an empty file is removed; a partial recording survives an error.
            if (file.exists() && file.length() == 0L) file.delete()
        } finally {
            // Runs for every outcome: natural end, error or a stop that already cleared the state.
            running.set(false)
            RecordingState.isRecording = false
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun recordDirect(streamUrl: String, output: BufferedOutputStream) {
        val conn = open(streamUrl)
        try {
            // Zero means reads wait indefinitely, overriding the 25 s from open, because a live
            // stream can pause between chunks.
            conn.readTimeout = 0
            conn.inputStream.use { input ->
                val buffer = ByteArray(256 * 1024)
                while (running.get()) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    private fun recordHls(initialUrl: String, output: BufferedOutputStream) {
        val mediaUrl = resolveMediaPlaylist(initialUrl)
        // Insertion order matters because the trim below keeps the newest entries.
        val seen = Collections.synchronizedSet(LinkedHashSet<String>())
        var initWritten = false

        while (running.get()) {
            val playlist = fetchText(mediaUrl)
            // A key with METHOD=NONE is allowed. Any other key throws into record's catch, which
            // reports it as an error.
            if (playlist.contains("#EXT-X-KEY", true) && !playlist.contains("METHOD=NONE", true)) {
                throw IllegalStateException("Encrypted HLS recording is not supported by this build")
            }

            val lines = playlist.lines().map { it.trim() }
            val map = lines.firstOrNull { it.startsWith("#EXT-X-MAP:", true) }
            // Only the first EXT-X-MAP is used, and it is written once, ahead of the first media
            // segment.
            if (!initWritten && map != null) {
                val uri = Regex("URI=\"([^\"]+)\"").find(map)?.groupValues?.getOrNull(1)
                if (!uri.isNullOrBlank()) {
                    downloadBytes(absoluteUrl(mediaUrl, uri), output)
                    initWritten = true
                }
            }

            val segments = lines
                .filter { it.isNotBlank() && !it.startsWith("#") }
                .map { absoluteUrl(mediaUrl, it) }

            var wroteNew = false
            for (segment in segments) {
                if (!running.get()) break
                // add returns false for URLs fetched in earlier polls, so the overlap between
                // successive live windows is skipped.
                if (seen.add(segment)) {
                    downloadBytes(segment, output)
                    output.flush()
                    // Keep only the most recent segment URLs once the set grows large
                    if (seen.size > 2_000) seen.retainAll(seen.toList().takeLast(500).toSet())
                    wroteNew = true
                }
            }

            // ENDLIST marks a finished playlist, so the recording completes normally.
            if (playlist.contains("#EXT-X-ENDLIST")) break
            val target = Regex("#EXT-X-TARGETDURATION:(\\d+)").find(playlist)?.groupValues?.getOrNull(1)?.toLongOrNull() ?: 4L
            // This waits half the target duration after new segments, with a floor of 800 ms. A
            // target of 6 waits 3000 ms, a target of 1 waits 800 ms and a missing tag (4) waits
            // 2000 ms. A poll with no new segments waits 1200 ms.
            Thread.sleep(if (wroteNew) (target * 500L).coerceAtLeast(800L) else 1_200L)
        }
    }

    private fun resolveMediaPlaylist(url: String): String {
        val text = fetchText(url)
        // Without STREAM-INF tags the URL is already a media playlist.
        if (!text.contains("#EXT-X-STREAM-INF", true)) return url
        val lines = text.lines().map { it.trim() }
        val best = mutableListOf<Pair<Int, String>>()
        lines.forEachIndexed { index, line ->
            if (line.startsWith("#EXT-X-STREAM-INF", true)) {
                // A variant without BANDWIDTH counts as 0.
                val bandwidth = Regex("BANDWIDTH=(\\d+)").find(line)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
                // The variant URI is the next non-blank line that is not a tag after the
                // STREAM-INF line.
                val uri = lines.drop(index + 1).firstOrNull { it.isNotBlank() && !it.startsWith("#") }
                if (uri != null) best.add(bandwidth to absoluteUrl(url, uri))
            }
        }
        // On equal bandwidth the earlier variant wins. With no usable variant it falls back to the
        // given URL.
        return best.maxByOrNull { it.first }?.second ?: url
    }

    private fun looksLikeHls(url: String): Boolean {
        // A .m3u8 URL is accepted without any network probe.
        if (url.contains(".m3u8", true)) return true
        var conn: HttpURLConnection? = null
        return try {
            conn = open(url)
            // The range request limits the probe to the first 4096 bytes instead of pulling the
            // live body.
            conn.setRequestProperty("Range", "bytes=0-4095")
            val type = conn.contentType.orEmpty()
            // HLS is chosen if the content type names mpegurl or m3u, or if it is text or missing
            // and the first line starts with #EXTM3U.
            type.contains("mpegurl", true) ||
                type.contains("m3u", true) ||
                ((type.startsWith("text/", true) || type.isBlank()) &&
                    conn.inputStream.bufferedReader().use { it.readLine().orEmpty().startsWith("#EXTM3U") })
        } catch (e: Exception) {
            // A failed probe falls back to direct recording, where any real connection error then
            // surfaces.
            false
        } finally {
            conn?.disconnect()
        }
    }

    private fun fetchText(url: String): String {
        val conn = open(url)
        return try {
            conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    private fun downloadBytes(url: String, output: BufferedOutputStream) {
        val conn = open(url)
        try {
            conn.inputStream.use { input ->
                val buffer = ByteArray(128 * 1024)
                // Checking running here lets a stop cut a segment partway through instead of
                // finishing it.
                while (running.get()) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                }
            }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Each call opens a fresh GET connection with a 12 s connect timeout and a 25 s read timeout.
     * The caller must disconnect it.
     */
    private fun open(url: String): HttpURLConnection = (URL(url).openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        instanceFollowRedirects = true
        connectTimeout = 12_000
        readTimeout = 25_000
        setRequestProperty("User-Agent", "DORVONO/1.0")
    }

    /**
     * Resolves relative playlist entries against the playlist URL. A malformed pair returns the
     * raw value, which then fails when opened.
     */
    private fun absoluteUrl(base: String, value: String): String = try {
        URL(URL(base), value).toString()
    } catch (e: Exception) {
        value
    }

    private fun stopRecording(message: String) {
        // Cleared first so the worker's catch sees false and keeps this message instead of
        // reporting an error.
        running.set(false)
        RecordingState.lastMessage = message
        RecordingState.isRecording = false
        worker?.interrupt()
        stopWorker?.interrupt()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * The notification is ongoing so the user cannot swipe it away while the service is in the
     * foreground.
     */
    private fun notification(text: String): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.presence_video_online)
            .setContentTitle("DORVONO Recording")
            .setContentText(text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()

    /**
     * Low importance keeps the recording notification silent.
     */
    private fun createNotificationChannel() {
        getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(NotificationChannel(CHANNEL_ID, "DORVONO recordings", NotificationManager.IMPORTANCE_LOW))
    }

    companion object {
        private const val CHANNEL_ID = "dorvono_recording"
        private const val NOTIFICATION_ID = 7101
        private const val ACTION_START = "com.DORVONO.player.START_RECORDING"
        private const val STOP_ACTION = "com.DORVONO.player.STOP_RECORDING"
        private const val EXTRA_URL = "url"
        private const val EXTRA_NAME = "name"
        private const val EXTRA_STOP_AT = "stop_at"

        /**
         * Defaults to the channel's own stream URL when no resolved URL is given.
         */
        fun start(context: Context, channel: TvChannel, resolvedUrl: String = channel.streamUrl, stopAtMillis: Long? = null) {
            startRaw(context, channel.name, resolvedUrl, stopAtMillis)
        }

        fun startRaw(context: Context, channelName: String, resolvedUrl: String, stopAtMillis: Long? = null) {
            val intent = Intent(context, RecordingService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_URL, resolvedUrl)
                .putExtra(EXTRA_NAME, channelName)
            // A null or non-positive time is left out, so onStartCommand reads 0 and starts no
            // timer.
            if (stopAtMillis != null && stopAtMillis > 0L) intent.putExtra(EXTRA_STOP_AT, stopAtMillis)
            context.startForegroundService(intent)
        }

        fun stop(context: Context) {
            // If no recording is running, the stop intent simply reaches stopRecording, which ends
            // the service.
            context.startService(Intent(context, RecordingService::class.java).setAction(STOP_ACTION))
        }
    }
}
