/*
 * Stores scheduled recordings as a JSON array in private SharedPreferences, with each stream URL
 * passed through CredentialEncryption, and arms one AlarmManager broadcast per item to
 * ScheduledRecordingReceiver. schedule() appends and arms, list() reads, filters and sorts by
 * start, cancel() removes an item and its alarm, consume() removes an item when its alarm fires,
 * and restore() re-arms what is still pending. Every change reads the list, edits it and rewrites
 * the whole array. The item id's hashCode is the request code, which lets arm() and cancel() find
 * the same PendingIntent.
 */
package com.DORVONO.player

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object RecordingScheduler {
    private const val ACTION_START_SCHEDULED = "com.DORVONO.player.START_SCHEDULED_RECORDING"
    private const val EXTRA_ID = "scheduled_id"
    private const val PREFS = "dorvono_scheduled_recordings"
    private const val KEY_ITEMS = "items"

    fun schedule(context: Context, channel: TvChannel, program: EpgProgram, resolvedUrl: String = channel.streamUrl): ScheduledRecording? {
        // Returns null for a blank URL or a program with no positive length.
        if (resolvedUrl.isBlank() || program.endMillis <= program.startMillis) return null
        // A program already running is pushed to start 1.5 s from now; for example, a start of now
        // minus 10 minutes becomes now plus 1500 ms.
        val start = program.startMillis.coerceAtLeast(DORVONOClock.nowMillis() + 1500L)
        // A program that ends within that 1.5 s is refused.
        if (program.endMillis <= start) return null

        val item = ScheduledRecording(
            id = UUID.randomUUID().toString(),
            channelName = channel.name,
            programTitle = program.title,
            streamUrl = resolvedUrl,
            startMillis = start,
            endMillis = program.endMillis
        )
        // The new item is saved before its alarm is armed.
        val items = list(context).toMutableList().apply { add(item) }
        save(context, items)
        arm(context, item)
        return item
    }

    fun list(context: Context): List<ScheduledRecording> {
        // A missing key yields "[]", and an unparsable value makes runCatching return an empty
        // list.
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ITEMS, "[]") ?: ""
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val obj = array.optJSONObject(index) ?: continue
                    val url = CredentialEncryption.decrypt(obj.optString("url"))
                    val start = obj.optLong("start", 0L)
                    val end = obj.optLong("end", 0L)
                    // Entries whose URL decrypts to blank or whose times are missing or reversed
                    // are skipped, and they disappear from storage the next time a list from here
                    // is saved.
                    if (url.isNotBlank() && start > 0L && end > start) {
                        add(
                            ScheduledRecording(
                                id = obj.optString("id"),
                                channelName = obj.optString("channel"),
                                programTitle = obj.optString("program"),
                                streamUrl = url,
                                startMillis = start,
                                endMillis = end
                            )
                        )
                    }
                }
            }.sortedBy { it.startMillis }
        }.getOrDefault(emptyList())
    }

    fun cancel(context: Context, id: String) {
        // The item leaves storage even when no alarm exists for it.
        val items = list(context).filterNot { it.id == id }
        save(context, items)
        val manager = context.getSystemService(AlarmManager::class.java)
        val intent = Intent(context, ScheduledRecordingReceiver::class.java).apply {
            action = ACTION_START_SCHEDULED
            putExtra(EXTRA_ID, id)
        }
        // Only cancel an alarm that already exists; do not create a new PendingIntent
        PendingIntent.getBroadcast(
            context,
            id.hashCode(),
            intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )?.let { manager?.cancel(it) }
    }

    /**
     * Removing the item before returning it means a second delivery of the same alarm finds
     * nothing and gets null.
     */
    fun consume(context: Context, id: String): ScheduledRecording? {
        val items = list(context)
        val item = items.firstOrNull { it.id == id } ?: return null
        save(context, items.filterNot { it.id == id })
        return item
    }

    fun restore(context: Context) {
        val now = DORVONOClock.nowMillis()
        // Items that have already ended are dropped from storage.
        val items = list(context).filter { it.endMillis > now }
        save(context, items)
        // Items that have started but not ended stay stored but get no alarm, so only future
        // starts are re-armed.
        items.filter { it.startMillis > now }.forEach { arm(context, it) }
    }

    private fun save(context: Context, items: List<ScheduledRecording>) {
        val array = JSONArray()
        items.forEach { item ->
            array.put(
                JSONObject().apply {
                    put("id", item.id)
                    put("channel", item.channelName)
                    put("program", item.programTitle)
                    put("url", CredentialEncryption.encrypt(item.streamUrl))
                    put("start", item.startMillis)
                    put("end", item.endMillis)
                }
            )
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_ITEMS, array.toString())
            .apply()
    }

    private fun arm(context: Context, item: ScheduledRecording) {
        val manager = context.getSystemService(AlarmManager::class.java) ?: return
        // FLAG_UPDATE_CURRENT with the same request code and intent makes AlarmManager replace any
        // existing alarm for this id instead of adding a second one.
        val pending = pendingIntent(context, item.id, PendingIntent.FLAG_UPDATE_CURRENT)
        // The delay comes from DORVONOClock but fires on elapsed realtime, so changing the wall
        // clock after arming doesn't move it; the minimum is 1.5 s.
        val delay = (item.startMillis - DORVONOClock.nowMillis()).coerceAtLeast(1500L)
        val triggerAt = SystemClock.elapsedRealtime() + delay
        // Without exact-alarm permission on Android 12 or later, an inexact alarm is set, so the
        // recording may begin late.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !manager.canScheduleExactAlarms()) {
            manager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pending)
        } else {
            manager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pending)
        }
    }

    private fun pendingIntent(context: Context, id: String, baseFlags: Int): PendingIntent {
        val intent = Intent(context, ScheduledRecordingReceiver::class.java)
            .setAction(ACTION_START_SCHEDULED)
            .putExtra(EXTRA_ID, id)
        return PendingIntent.getBroadcast(context, id.hashCode(), intent, baseFlags or PendingIntent.FLAG_IMMUTABLE)
    }

    /**
     * Returns an empty string when the intent or the extra is missing.
     */
    internal fun idFrom(intent: Intent?): String = intent?.getStringExtra(EXTRA_ID).orEmpty()
}
