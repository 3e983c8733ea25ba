/*
 * Keeps a per-provider SQLite cache of guide programmes in a window from two hours back to 24
 * hours ahead, with text cut to fixed caps, plus per-channel fetch outcomes and two refresh
 * stamps. Programmes are written by a full replace, a per-channel merge, a ranged channel replace,
 * or a staged import that must run beginImport, then importBatch any number of times, then
 * finishImport. Each path that inserts programmes bumps a per-provider projection revision and
 * prunes rows that ended before the window. Programmes are read per channel, per provider by id
 * paging, or as a GuideSnapshot file that restoreSnapshot reopens or rebuilds from the table.
 */
package com.DORVONO.player

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.SystemClock
import android.util.Log
import java.io.File

object EpgCache {
    /**
     * Programmes that ended more than this long before now are filtered out on write, pruned from
     * the table and excluded from reads.
     */
    private const val HISTORY_MS = 2 * 60 * 60 * 1_000L
    /**
     * Programmes starting this far or more after now are neither stored nor returned; together
     * with HISTORY_MS this gives a 26-hour window.
     */
    private const val FUTURE_MS = 24 * 60 * 60 * 1_000L
    /**
     * Maximum age of the epg_meta refresh stamp for isFresh to report true.
     */
    const val REFRESH_INTERVAL_MS = 24 * 60 * 60 * 1_000L
    private const val TAG = "DORVONO_EPG_CACHE"
    /**
     * loadProviderPagedDirect starts at this page size and halves it on cursor-window failures
     * down to MIN_READ_PAGE_SIZE: 1024, 512, 256, then 128.
     */
    private const val START_READ_PAGE_SIZE = 1_024
    private const val MIN_READ_PAGE_SIZE = 128
    /**
     * These caps are applied with take() on insert and with SQL substr on read, so over-long
     * values already stored are still cut when read.
     */
    private const val MAX_CHANNEL_KEY_CHARS = 512
    private const val MAX_TITLE_CHARS = 512
    private const val MAX_DESCRIPTION_CHARS = 4_096

    @Volatile
    private var dbHelper: CacheDb? = null

    /**
     * Returns up to 36 programmes of one channel that overlap the window, ordered by start, with
     * text cut to the caps; the channel key comes from the argument, not the row, and an unknown
     * channel gives an empty list.
     */
    fun loadChannel(context: Context, providerId: String, key: String, nowMillis: Long): List<EpgProgram> =
        helper(context).readableDatabase.rawQuery(
            "SELECT substr(title,1,$MAX_TITLE_CHARS), substr(description,1,$MAX_DESCRIPTION_CHARS), " +
                "start_ms, end_ms FROM epg_programs WHERE provider_id=? AND channel_key=? AND end_ms>? AND start_ms<? " +
                "ORDER BY start_ms LIMIT 36",
            arrayOf(providerId, key, (nowMillis - HISTORY_MS).toString(), (nowMillis + FUTURE_MS).toString())
        ).use { c -> buildList { while (c.moveToNext()) add(EpgProgram(key, c.getString(0), c.getString(1), c.getLong(2), c.getLong(3))) } }

    /**
     * Yields null when no row exists or the stored outcome is not a GuideFetchState name, because
     * valueOf throws and runCatching turns that into null.
     */
    internal fun loadFetchRecord(context: Context, providerId: String, key: String): GuideFetchRecord? =
        helper(context).readableDatabase.rawQuery(
            "SELECT checked_ms, outcome FROM epg_channel_fetch WHERE provider_id=? AND channel_key=?", arrayOf(providerId, key)
        ).use { cursor ->
            if (!cursor.moveToFirst()) null
            else runCatching { GuideFetchRecord(cursor.getLong(0), GuideFetchState.valueOf(cursor.getString(1))) }.getOrNull()
        }

    /**
     * Upserts on the (provider_id, channel_key) primary key, so a later record replaces the
     * earlier one for that channel.
     */
    internal fun saveFetchRecord(context: Context, providerId: String, key: String, record: GuideFetchRecord) {
        helper(context).writableDatabase.insertWithOnConflict(
            "epg_channel_fetch", null,
            ContentValues().apply {
                put("provider_id", providerId); put("channel_key", key); put("checked_ms", record.checkedAt); put("outcome", record.state.name)
            }, SQLiteDatabase.CONFLICT_REPLACE
        )
    }

    /**
     * Reads at most 65536 fetch records for the provider into a GuideOutcomeIndex as key-record
     * pairs, skipping rows whose outcome does not map to a GuideFetchState.
     */
    internal fun restoreOutcomes(context: Context, providerId: String) =
        GuideOutcomeIndex(helper(context).readableDatabase.rawQuery(
            "SELECT channel_key,checked_ms,outcome FROM epg_channel_fetch WHERE provider_id=? LIMIT 65536", arrayOf(providerId)
        ).use { c -> buildList { while (c.moveToNext()) runCatching { GuideFetchState.valueOf(c.getString(2)) }.onSuccess { state -> add(c.getString(0) to GuideFetchRecord(c.getLong(1), state)) } } })

    /**
     * Synchronized on EpgCache so callers take turns, since concurrent rebuilds would write the
     * same pending file; helper locks the same monitor, which is reentrant.
     */
    @Synchronized
    internal fun restoreSnapshot(context: Context, providerId: String, now: Long): GuideSnapshot {
        // The name comes from the provider id's hashCode, so ids with equal hash codes share one
        // index file.
        val file = File(context.cacheDir, "guide-index-${providerId.hashCode()}.bin")
        // A rebuild writes here first and is renamed over the index file only once finished, so a
        // half-written index never sits under the real name.
        val work = File(file.path + ".pending")
        val start = SystemClock.elapsedRealtime()
        val db = helper(context).readableDatabase
        // A provider with no revision row reads as revision 0; bumpProjection raises it on each
        // programme insert, so the value passed to open tracks table changes.
        val revision = db.rawQuery("SELECT revision FROM epg_projection_revision WHERE provider_id=?", arrayOf(providerId)).use { c -> if (c.moveToFirst()) c.getLong(0) else 0L }
        // GuideSnapshot.open is given the file, revision and time; when it returns a snapshot that
        // is logged and returned as is, and any miss reason it reports is logged with the file
        // size.
        GuideSnapshot.open(file, revision, now) { reason -> Log.i("DORVONO_TEST", "GUIDE_INDEX_MISS provider=$providerId reason=$reason bytes=${file.length()} revision=$revision") }?.let { indexed ->
            Log.i("DORVONO_TEST", "GUIDE_STORE_RESTORE provider=$providerId channels=${indexed.channelCount} programs=${indexed.programCount} bytes=${indexed.bytes} elapsed=${SystemClock.elapsedRealtime() - start} mode=reopen")
            return indexed
        }
        // Keyset state starts before every row: an empty key and the smallest possible start.
        var lastChannel = ""
        var lastStart = Long.MIN_VALUE
        var lastId = 0L
        // Rows are appended in channel, start, id order with an empty description and a title cut
        // to 512 chars.
        val snapshot = GuideSnapshot.Writer(work, now, revision).use { writer ->
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_snapshot_seek ON epg_programs(provider_id,channel_key,start_ms,id)")
            // Keyset paging on (channel_key, start_ms, id): each page resumes after the last row written.
            do {
                // A full page of 256 means more rows may follow and a short page ends the loop;
                // e.g. 600 matching rows are read as 256, 256 and 88.
                var rows = 0
                // channel_key>=? lets the index seek to the last channel, and the OR then admits
                // later channels, later starts in the same channel, or equal starts with a higher
                // id, so ties on start_ms are neither repeated nor skipped.
                db.rawQuery(
                    "SELECT channel_key,substr(title,1,512),start_ms,end_ms,id FROM epg_programs INDEXED BY idx_epg_snapshot_seek " +
                        "WHERE provider_id=? AND channel_key>=? AND (channel_key>? OR start_ms>? OR (start_ms=? AND id>?)) " +
                        "AND end_ms>? AND start_ms<? ORDER BY channel_key,start_ms,id LIMIT 256",
                    arrayOf(providerId, lastChannel, lastChannel, lastStart.toString(), lastStart.toString(), lastId.toString(),
                        (now - HISTORY_MS).toString(), (now + FUTURE_MS).toString())
                ).use { c ->
                    while (c.moveToNext()) {
                        lastChannel = c.getString(0); lastStart = c.getLong(2); lastId = c.getLong(4)
                        writer.append(EpgProgram(lastChannel, c.getString(1), "", lastStart, c.getLong(3))); rows++
                    }
                }
            } while (rows >= 256)
            // finish runs before the writer closes; the snapshot the use block yields is what the
            // caller receives.
            writer.finish()
        }
        // If the rename fails the pending file is deleted, leaving any earlier index file as it
        // was.
        if (!work.renameTo(file)) work.delete()
        Log.i("DORVONO_TEST", "GUIDE_STORE_RESTORE provider=$providerId channels=${snapshot.channelCount} programs=${snapshot.programCount} bytes=${snapshot.bytes} elapsed=${SystemClock.elapsedRealtime() - start} mode=rebuild")
        return snapshot
    }

    /**
     * Inserts a zero row when the provider has none, then increments, so the first bump yields
     * revision 1; every shown caller runs it inside its own transaction.
     */
    private fun bumpProjection(db: SQLiteDatabase, providerId: String) {
        db.execSQL("INSERT OR IGNORE INTO epg_projection_revision VALUES (?,0)", arrayOf(providerId))
        db.execSQL("UPDATE epg_projection_revision SET revision=revision+1 WHERE provider_id=?", arrayOf(providerId))
    }

    /**
     * True when the finishImport stamp is positive, not in the future and under three hours old;
     * e.g. stamped at 09:00, a call at 11:59 hits and one at 12:00 misses, and a clock set back
     * before the stamp also misses.
     */
    internal fun fullWindowFresh(context: Context, providerId: String, now: Long): Boolean =
        helper(context).readableDatabase.rawQuery(
            "SELECT refreshed_ms FROM epg_window_refresh WHERE provider_id=?", arrayOf(providerId)
        ).use { c ->
            val refreshed = if (c.moveToFirst()) c.getLong(0) else 0L
            val hit = refreshed > 0 && now >= refreshed && now - refreshed < 3 * 60 * 60 * 1_000L
            Log.i("DORVONO_TEST", "GUIDE_WINDOW_CACHE provider=$providerId hit=$hit reason=${when {
                refreshed <= 0 -> "missing"
                now < refreshed -> "clock_future"
                !hit -> "age_3h"
                else -> "fresh"
            }} age=${if (refreshed>0) now - refreshed else -1}")
            hit
        }

    /**
     * Must precede importBatch: it creates the staging table and its index on demand and clears
     * any rows this provider left from an earlier unfinished import.
     */
    internal fun beginImport(context: Context, providerId: String) {
        val db = helper(context).writableDatabase
        db.execSQL("CREATE TABLE IF NOT EXISTS epg_import (provider_id TEXT, channel_key TEXT, title TEXT, description TEXT, start_ms INTEGER, end_ms INTEGER)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_epg_import_provider_channel ON epg_import(provider_id,channel_key)")
        db.delete("epg_import", "provider_id=?", arrayOf(providerId))
    }

    /**
     * Appends one batch to staging in a single transaction, so a failing batch leaves none of its
     * rows; only text is cut here, with no window filter.
     */
    internal fun importBatch(context: Context, providerId: String, rows: List<EpgProgram>) {
        val db = helper(context).writableDatabase
        db.beginTransaction()
        try {
            db.compileStatement("INSERT INTO epg_import VALUES (?,?,?,?,?,?)").use { st ->
                for (row in rows) {
                    st.clearBindings(); st.bindString(1, providerId); st.bindString(2, row.channelKey)
                    st.bindString(3, row.title.take(MAX_TITLE_CHARS)); st.bindString(4, row.description.take(MAX_DESCRIPTION_CHARS))
                    st.bindLong(5, row.startMillis); st.bindLong(6, row.endMillis); st.executeInsert()
                }
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Moves staged rows into epg_programs in one transaction, so readers see either the old guide
     * or the new one.
     */
    internal fun finishImport(context: Context, providerId: String, now: Long) {
        val db = helper(context).writableDatabase
        db.beginTransaction()
        try {
            // Picks channels with at least one staged programme still running or upcoming at now;
            // a channel whose staged rows have all ended keeps its existing cached rows.
            val active = "SELECT channel_key FROM epg_import WHERE provider_id=? AND end_ms>?"
            // Every stored row of those channels is removed, not only overlapping times; the binds
            // are the outer provider, the subquery provider, then now.
            db.execSQL("DELETE FROM epg_programs WHERE provider_id=? AND channel_key IN ($active)", arrayOf(providerId, providerId, now))
            // All staged rows of those channels are copied, ended ones included, with no window
            // filter unlike insertPrograms.
            db.execSQL("INSERT INTO epg_programs(provider_id,channel_key,title,description,start_ms,end_ms) " +
                "SELECT provider_id,channel_key,title,description,start_ms,end_ms FROM epg_import WHERE provider_id=? AND channel_key IN ($active)",
                arrayOf(providerId, providerId, now))
            // Emptying staging means a later finishImport without new batches copies nothing.
            db.delete("epg_import", "provider_id=?", arrayOf(providerId))
            // Stamps both the 24-hour epg_meta marker read by isFresh and the 3-hour marker read
            // by fullWindowFresh.
            markRefreshed(db, providerId, now)
            db.execSQL("INSERT OR REPLACE INTO epg_window_refresh VALUES (?,?)", arrayOf(providerId, now))
            bumpProjection(db, providerId)
            // Prunes rows that ended before the history window for every provider, not only this
            // one.
            db.delete("epg_programs", "end_ms < ?", arrayOf((now - HISTORY_MS).toString()))
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Returns the window as channel key to programmes sorted by start. Any failure, including a
     * cursor-window error that persists at the smallest page, removes the provider's programmes
     * and refresh stamp so isFresh turns false, and yields an empty map.
     */
    fun loadProvider(context: Context, providerId: String, nowMillis: Long): Map<String, List<EpgProgram>> {
        val minVisibleEndMillis = nowMillis - HISTORY_MS
        val maxVisibleStartMillis = nowMillis + FUTURE_MS
        val totalStarted = SystemClock.elapsedRealtime()
        Log.i("DORVONO_PERF", "EPG_CACHE_LOAD_START provider=$providerId mode=paged-direct startPageSize=$START_READ_PAGE_SIZE")
        return try {
            // Writable because the index creation below may need to change the schema.
            val db = helper(context).writableDatabase
            val indexStarted = SystemClock.elapsedRealtime()
            // The paging query names this index with INDEXED BY, which makes SQLite reject the
            // query if the index is absent, so it is ensured here.
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_epg_provider_id " +
                    "ON epg_programs(provider_id, id)"
            )
            Log.i(
                "DORVONO_PERF",
                "EPG_CACHE_INDEX provider=$providerId elapsedMs=${SystemClock.elapsedRealtime() - indexStarted}"
            )
            val paged = loadProviderPagedDirect(
                db = db,
                providerId = providerId,
                minEndMillis = minVisibleEndMillis,
                maxStartMillis = maxVisibleStartMillis
            )
            Log.i(
                "DORVONO_PERF",
                "EPG_CACHE_LOAD provider=$providerId rows=${paged.rows} pages=${paged.pages} " +
                    "channels=${paged.programs.size} elapsedMs=${SystemClock.elapsedRealtime() - totalStarted} " +
                    "startPageSize=$START_READ_PAGE_SIZE finalPageSize=${paged.finalPageSize} fallbacks=${paged.fallbacks} " +
                    "mode=paged-direct"
            )
            paged.programs
        } catch (error: Exception) {
            Log.e(TAG, "EPG cache read failed for provider=$providerId; invalidating provider cache", error)
            runCatching { invalidateProviderCache(context, providerId) }
                .onFailure { cleanupError ->
                    Log.e(TAG, "Unable to invalidate bad EPG cache for provider=$providerId", cleanupError)
                }
            emptyMap()
        }
    }

    private fun loadProviderPagedDirect(
        db: SQLiteDatabase,
        providerId: String,
        minEndMillis: Long,
        maxStartMillis: Long
    ): PagedLoadResult {
        // Insertion-ordered, so channels come out in the order of their lowest matching row id.
        val result = linkedMapOf<String, MutableList<EpgProgram>>()
        // Each page asks only for ids above this value, so a retry after a failure resumes after
        // the last row already taken, without repeats.
        var afterId = 0L
        var rows = 0
        var pages = 0
        var fallbacks = 0
        var pageSize = START_READ_PAGE_SIZE

        while (true) {
            try {
                val cursor = db.rawQuery(
                    """
                    SELECT
                        id,
                        substr(channel_key, 1, $MAX_CHANNEL_KEY_CHARS) AS channel_key,
                        substr(title, 1, $MAX_TITLE_CHARS) AS title,
                        substr(description, 1, $MAX_DESCRIPTION_CHARS) AS description,
                        start_ms,
                        end_ms
                    FROM epg_programs INDEXED BY idx_epg_provider_id
                    WHERE provider_id = ?
                      AND end_ms > ?
                      AND start_ms < ?
                      AND id > ?
                    ORDER BY id ASC
                    LIMIT $pageSize
                    """.trimIndent(),
                    arrayOf(
                        providerId,
                        minEndMillis.toString(),
                        maxStartMillis.toString(),
                        afterId.toString()
                    )
                )

                var pageRows = 0
                cursor.use { cursorToRead ->
                    val idIndex = cursorToRead.getColumnIndexOrThrow("id")
                    val channelIndex = cursorToRead.getColumnIndexOrThrow("channel_key")
                    val titleIndex = cursorToRead.getColumnIndexOrThrow("title")
                    val descriptionIndex = cursorToRead.getColumnIndexOrThrow("description")
                    val startIndex = cursorToRead.getColumnIndexOrThrow("start_ms")
                    val endIndex = cursorToRead.getColumnIndexOrThrow("end_ms")

                    while (cursorToRead.moveToNext()) {
                        val rowId = cursorToRead.getLong(idIndex)
                        val channelKey = cursorToRead.getString(channelIndex).orEmpty()
                        val title = cursorToRead.getString(titleIndex).orEmpty()
                        val description = cursorToRead.getString(descriptionIndex).orEmpty()
                        val startMillis = cursorToRead.getLong(startIndex)
                        val endMillis = cursorToRead.getLong(endIndex)

                        // Rows with a null or blank key are dropped but still advance afterId and
                        // count toward the row totals.
                        if (channelKey.isNotBlank()) {
                            result.getOrPut(channelKey) { mutableListOf() }.add(
                                EpgProgram(
                                    channelKey = channelKey,
                                    title = title,
                                    description = description,
                                    startMillis = startMillis,
                                    endMillis = endMillis
                                )
                            )
                        }

                        // Advanced per row rather than per page, so it stays correct if the cursor
                        // fails partway through a page.
                        afterId = rowId
                        pageRows++
                        rows++
                    }
                }

                // Counted only for pages that complete; a page shorter than pageSize is the last
                // one.
                pages++
                if (pageRows < pageSize) break
            } catch (error: RuntimeException) {
                // Rows too large for the cursor window: retry the same position with a smaller page.
                if (error.isCursorWindowFailure() && pageSize > MIN_READ_PAGE_SIZE) {
                    // Halves with a floor: 1024 becomes 512, then 256, then 128; at 128 a further
                    // failure is rethrown.
                    val from = pageSize
                    val to = (from / 2).coerceAtLeast(MIN_READ_PAGE_SIZE)
                    pageSize = to
                    fallbacks++
                    Log.w(
                        "DORVONO_PERF",
                        "EPG_CACHE_PAGE_FALLBACK provider=$providerId from=$from to=$to afterId=$afterId fallbacks=$fallbacks"
                    )
                    continue
                }
                // Other runtime errors, and cursor-window errors at the minimum size, go on to
                // loadProvider's catch.
                throw error
            }
        }

        // Rows arrive in id order, not time order, so each channel is sorted by start here.
        result.values.forEach { programs ->
            programs.sortBy { program -> program.startMillis }
        }

        return PagedLoadResult(
            programs = result,
            rows = rows,
            pages = pages,
            finalPageSize = pageSize,
            fallbacks = fallbacks
        )
    }

    /**
     * Walks the cause chain and matches cursor-window message fragments case-insensitively, so a
     * wrapped failure is still recognised.
     */
    private fun Throwable.isCursorWindowFailure(): Boolean {
        var current: Throwable? = this
        while (current != null) {
            val message = current.message.orEmpty()
            if (message.contains("CursorWindow", ignoreCase = true) ||
                message.contains("Couldn't read row", ignoreCase = true) ||
                message.contains("Row too big", ignoreCase = true)
            ) {
                return true
            }
            current = current.cause
        }
        return false
    }

    /**
     * With no stamp lastRefresh returns 0 and this is false; a stamp later than nowMillis also
     * counts as stale.
     */
    fun isFresh(context: Context, providerId: String, nowMillis: Long): Boolean {
        val refreshedAt = lastRefresh(context, providerId)
        return refreshedAt > 0 && nowMillis >= refreshedAt && nowMillis - refreshedAt < REFRESH_INTERVAL_MS
    }

    /**
     * Returns 0 when the provider has no epg_meta row.
     */
    fun lastRefresh(context: Context, providerId: String): Long {
        val db = helper(context).readableDatabase
        db.query(
            "epg_meta",
            arrayOf("refreshed_at"),
            "provider_id = ?",
            arrayOf(providerId),
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getLong(0) else 0L
        }
    }

    /**
     * Deletes all the provider's programmes and inserts the map in one transaction; an empty map
     * leaves the provider empty but still stamped as refreshed.
     */
    fun replaceProvider(
        context: Context,
        providerId: String,
        programsByChannel: Map<String, List<EpgProgram>>,
        nowMillis: Long
    ) {
        val db = helper(context).writableDatabase
        db.beginTransaction()
        try {
            db.delete("epg_programs", "provider_id = ?", arrayOf(providerId))
            insertPrograms(db, providerId, programsByChannel, nowMillis)
            markRefreshed(db, providerId, nowMillis)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Replaces only channels present with a non-empty list; other channels, and channels mapped to
     * empty lists, keep their rows.
     */
    fun mergeProvider(
        context: Context,
        providerId: String,
        programsByChannel: Map<String, List<EpgProgram>>,
        nowMillis: Long,
        markRefresh: Boolean = true
    ) {
        // With nothing to merge no transaction is opened and the revision is not bumped; only the
        // refresh stamp may move.
        if (programsByChannel.isEmpty()) {
            if (markRefresh) markProviderRefreshed(context, providerId, nowMillis)
            return
        }
        val db = helper(context).writableDatabase
        db.beginTransaction()
        try {
            programsByChannel.forEach { (channelKey, programs) ->
                if (programs.isEmpty()) return@forEach
                db.delete(
                    "epg_programs",
                    "provider_id = ? AND channel_key = ?",
                    arrayOf(providerId, channelKey)
                )
                // insertPrograms runs once per channel, so the revision is bumped and the table
                // pruned once per channel inside this transaction.
                insertPrograms(db, providerId, mapOf(channelKey to programs), nowMillis)
            }
            // With markRefresh false, rows are stored without moving the 24-hour stamp that
            // isFresh reads.
            if (markRefresh) markRefreshed(db, providerId, nowMillis)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Stamps neither refresh marker.
     */
    fun replaceChannel(context: Context, providerId: String, channelKey: String, programs: List<EpgProgram>, nowMillis: Long) {
        // Same window and positive-length test that insertPrograms applies.
        val usable = programs.filter { it.endMillis > nowMillis - HISTORY_MS && it.startMillis < nowMillis + FUTURE_MS && it.endMillis > it.startMillis }
        // Skips the write when nothing is usable, or when the incoming set fails
        // guideProgramsAvailable while the stored rows for the channel pass it, keeping the stored
        // guide.
        if (usable.isEmpty() || (!guideProgramsAvailable(usable, nowMillis) && guideProgramsAvailable(loadChannel(context, providerId, channelKey, nowMillis), nowMillis))) return
        val db = helper(context).writableDatabase
        db.beginTransaction()
        try {
            // Stored rows whose start lies between the earliest and latest incoming start
            // inclusive are deleted; e.g. incoming starts 10:00, 11:00 and 12:00 clear stored
            // starts from 10:00 to 12:00, while a stored 09:30 or 12:30 row stays even if it
            // overlaps.
            val range = arrayOf(providerId, channelKey, usable.minOf { it.startMillis }.toString(), usable.maxOf { it.startMillis }.toString())
            db.delete("epg_programs", "provider_id=? AND channel_key=? AND start_ms>=? AND start_ms<=?", range)
            insertPrograms(db, providerId, mapOf(channelKey to usable), nowMillis)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Stamps epg_meta outside any transaction, without touching programmes or the revision.
     */
    fun markProviderRefreshed(context: Context, providerId: String, nowMillis: Long) {
        markRefreshed(helper(context).writableDatabase, providerId, nowMillis)
    }

    /**
     * Leaves the revision, window-refresh and fetch tables as they are.
     */
    private fun invalidateProviderCache(context: Context, providerId: String) {
        val db = helper(context).writableDatabase
        db.beginTransaction()
        try {
            db.delete("epg_programs", "provider_id = ?", arrayOf(providerId))
            db.delete("epg_meta", "provider_id = ?", arrayOf(providerId))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Every shown caller runs this inside its own open transaction.
     */
    private fun insertPrograms(
        db: SQLiteDatabase,
        providerId: String,
        programsByChannel: Map<String, List<EpgProgram>>,
        nowMillis: Long
    ) {
        val minVisibleEndMillis = nowMillis - HISTORY_MS
        val maxVisibleStartMillis = nowMillis + FUTURE_MS

        programsByChannel.forEach { (channelKey, programs) ->
            programs
                .filter {
                    // With now at 12:00 a show ending 09:59 is dropped, one ending 10:01 is kept,
                    // and one starting at 12:00 the next day is dropped.
                    it.endMillis > minVisibleEndMillis &&
                        it.startMillis < maxVisibleStartMillis &&
                        it.endMillis > it.startMillis
                }
                .sortedBy { it.startMillis }
                .forEach { program ->
                    val values = ContentValues().apply {
                        put("provider_id", providerId)
                        // Keys longer than the cap are stored under their truncated form, which is
                        // the key later reads return.
                        put("channel_key", channelKey.take(MAX_CHANNEL_KEY_CHARS))
                        put("title", program.title.take(MAX_TITLE_CHARS))
                        put("description", program.description.take(MAX_DESCRIPTION_CHARS))
                        put("start_ms", program.startMillis)
                        put("end_ms", program.endMillis)
                    }
                    db.insert("epg_programs", null, values)
                }
        }
        // Bumped even when no programme passed the filter.
        bumpProjection(db, providerId)
        // Prunes across all providers with the same lower bound as the filter.
        db.delete("epg_programs", "end_ms < ?", arrayOf(minVisibleEndMillis.toString()))
    }

    /**
     * Upserts on provider_id, the primary key of epg_meta.
     */
    private fun markRefreshed(db: SQLiteDatabase, providerId: String, nowMillis: Long) {
        val values = ContentValues().apply {
            put("provider_id", providerId)
            put("refreshed_at", nowMillis)
        }
        db.insertWithOnConflict("epg_meta", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Double-checked lazy init; the application context is kept so the long-lived helper holds no
     * reference to the caller's context.
     */
    private fun helper(context: Context): CacheDb =
        dbHelper ?: synchronized(this) {
            dbHelper ?: CacheDb(context.applicationContext).also { dbHelper = it }
        }

    private class CacheDb(context: Context) : SQLiteOpenHelper(context, "dorvono_epg.db", null, 1) {
        /**
         * Runs on every open with IF NOT EXISTS, so these three tables are created whenever
         * missing, whatever the stored version.
         */
        override fun onOpen(db: SQLiteDatabase) {
            super.onOpen(db)
            db.execSQL("CREATE TABLE IF NOT EXISTS epg_projection_revision (provider_id TEXT PRIMARY KEY, revision INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE IF NOT EXISTS epg_window_refresh (provider_id TEXT PRIMARY KEY, refreshed_ms INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE IF NOT EXISTS epg_channel_fetch (provider_id TEXT NOT NULL, channel_key TEXT NOT NULL, checked_ms INTEGER NOT NULL, outcome TEXT NOT NULL, PRIMARY KEY(provider_id, channel_key))")
        }

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE epg_programs (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    provider_id TEXT NOT NULL,
                    channel_key TEXT NOT NULL,
                    title TEXT NOT NULL,
                    description TEXT NOT NULL DEFAULT '',
                    start_ms INTEGER NOT NULL,
                    end_ms INTEGER NOT NULL
                )
                """.trimIndent()
            )
            // Serves per-channel time queries; loadProvider and restoreSnapshot ensure the other
            // indexes they need when they run.
            db.execSQL("CREATE INDEX idx_epg_provider_channel_time ON epg_programs(provider_id, channel_key, start_ms, end_ms)")
            db.execSQL("CREATE INDEX idx_epg_provider_id ON epg_programs(provider_id, id)")
            db.execSQL("CREATE TABLE epg_meta (\n    provider_id TEXT PRIMARY KEY,\n    refreshed_at INTEGER NOT NULL\n)")
        }

        /**
         * Any version change discards cached programmes and refresh stamps and recreates them
         * empty; tables made in onOpen and beginImport are not dropped.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            db.execSQL("DROP TABLE IF EXISTS epg_programs")
            db.execSQL("DROP TABLE IF EXISTS epg_meta")
            onCreate(db)
        }
    }

    /**
     * The counts and final page size are used only in the load log.
     */
    private data class PagedLoadResult(
        val programs: Map<String, List<EpgProgram>>,
        val rows: Int,
        val pages: Int,
        val finalPageSize: Int,
        val fallbacks: Int
    )
}
