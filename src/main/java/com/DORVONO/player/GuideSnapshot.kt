/*
 * Stores a program guide in one file and reads it back through a read-only memory map. Writer
 * streams each channel's programs as records, then writes an index of per-channel Entry values and
 * a 28-byte trailer holding the index offset, a format marker, the creation time and a revision.
 * open checks that trailer and the index before mapping the file, and reports any rejection to
 * onMiss. Writer.finish maps its own output without those checks. programs decodes a channel's
 * records lazily and caches recent results.
 */
package com.DORVONO.player

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

/**
 * Read-only guide snapshot backed by a memory-mapped file; the programs of a channel are decoded
 * on demand.
 */
class GuideSnapshot private constructor(
    private val data: ByteBuffer,
    private val entries: Map<String, Entry>,
    val bytes: Long
) {
    /**
     * Locates one channel's run of records: offset is the byte position of its first record, count
     * is the number of records, and until is the latest end time among them.
     */
    data class Entry(val offset: Int, val count: Int, val until: Long)

    val channelCount: Int get() = entries.size
    val programCount: Int get() = entries.values.sumOf { it.count }
    // Access-ordered LRU of decoded channels, bounded to 32 entries.
    private val decoded = object : LinkedHashMap<String, List<EpgProgram>>(32, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, List<EpgProgram>>) = size > 32
    }

    internal val decodedChannels: Int get() = decoded.size

    /**
     * A channel counts as usable only while its latest program ends after now; an unknown key
     * falls back to 0, so it is unusable for any now of zero or more.
     */
    fun hasUsable(key: String, now: Long) = (entries[key]?.until ?: 0L) > now

    /**
     * Results are cached per key, including the empty list for an unknown key; if a record fails
     * its check, the exception escapes and nothing is cached for that key.
     */
    fun programs(key: String): List<EpgProgram> = decoded.getOrPut(key) {
        val entry = entries[key] ?: return@getOrPut emptyList()
        // duplicate gives this call its own position over the same bytes, so decoding never moves
        // the shared buffer's cursor.
        val view = data.duplicate().apply { position(entry.offset) }
        buildList {
            repeat(entry.count.coerceAtMost(512)) {
                val start = view.long
                val end = view.long
                val length = view.int
                // A record is an 8-byte start, an 8-byte end and a 4-byte title length, then that
                // many title bytes; the length is bounded before the array is allocated.
                require(length in 0..2048 && length <= view.remaining())
                val bytes = ByteArray(length).also(view::get)
                add(EpgProgram(key, String(bytes), "", start, end))
            }
        }
    }

    /**
     * Programs must arrive grouped by channel: a key that reappears after another channel starts a
     * fresh run, and its Entry replaces the earlier one.
     */
    class Writer(
        private val file: File,
        private val created: Long = 1L,
        private val revision: Long = 0L
    ) : AutoCloseable {
        private val stream = FileOutputStream(file)
        private val output = DataOutputStream(BufferedOutputStream(stream, 64 * 1024))
        private val entries = linkedMapOf<String, Entry>()
        private var position = 0L
        private var key = ""
        private var offset = 0
        private var count = 0
        private var until = 0L

        fun append(program: EpgProgram) {
            if (key != program.channelKey) {
                finishChannel()
                key = program.channelKey
                offset = position.toInt()
                count = 0
                until = 0L
            }
            val title = program.title.take(512).toByteArray()
            output.writeLong(program.startMillis)
            output.writeLong(program.endMillis)
            output.writeInt(title.size)
            output.write(title)
            // A 4-byte title such as News makes a record of 20 + 4 = 24 bytes, so the next channel
            // offset moves by 24.
            position += 20 + title.size
            count++
            until = maxOf(until, program.endMillis)
            // Caps the program data at 120 MiB.
            require(position <= 120L * 1024L * 1024L) { "Guide snapshot exceeds mapped-file bound" }
        }

        private fun finishChannel() { if (count > 0) entries[key] = Entry(offset, count, until) }
        fun finish(): GuideSnapshot {
            finishChannel()
            val indexOffset = position
            output.writeInt(entries.size)
            entries.forEach { (id, e) ->
                val idBytes = id.toByteArray()
                output.writeInt(idBytes.size); output.write(idBytes)
                output.writeInt(e.offset); output.writeInt(e.count); output.writeLong(e.until)
            }
            // The trailer is 8 + 4 + 8 + 8 = 28 bytes, which matches the fixed seek from the end
            // of the file in open.
            output.writeLong(indexOffset)
            output.writeInt(MAGIC)
            output.writeLong(created)
            output.writeLong(revision)
            output.flush(); stream.fd.sync(); output.close()
            return RandomAccessFile(file, "r").use { raf ->
                val length = raf.length()
                GuideSnapshot(
                    raf.channel.map(FileChannel.MapMode.READ_ONLY, 0, length),
                    entries.toMap(),
                    length
                )
            }
        }
        override fun close() { output.close() }
    }

    companion object {
        private const val MAGIC = 0x47533239 // "GS29"
        /**
         * These are the messages of the require checks in open, passed to onMiss unchanged; any
         * other argument failure is reported as invalid.
         */
        private val rejectionReasons = setOf(
            "size", "format", "revision", "clock_future", "age_6h", "index_offset",
            "index_count", "key_size", "entry"
        )

        fun open(
            file: File,
            revision: Long,
            now: Long,
            onMiss: (String) -> Unit = {}
        ): GuideSnapshot? =
            runCatching {
                RandomAccessFile(file, "r").use { raf ->
                    val size = raf.length()
                    require(size in 28..(128L * 1024L * 1024L)) { "size" }
                    raf.seek(size - 28)
                    val index = raf.readLong()
                    require(raf.readInt() == MAGIC) { "format" }
                    val created = raf.readLong(); val saved = raf.readLong()
                    require(saved == revision) { "revision" }
                    require(created <= now) { "clock_future" }
                    // A snapshot created 7 hours before now gives 25,200,000 ms, which is not
                    // below 21,600,000, so it is rejected as age_6h.
                    require(now - created < 6L * 3_600_000L) { "age_6h" }
                    require(index in 0 until size - 28) { "index_offset" }
                    // use closes the index stream when a check fails part way, too.
                    val map = DataInputStream(BufferedInputStream(FileInputStream(file).apply {
                        channel.position(index)
                    }, 64 * 1024)).use { input ->
                        val count = input.readInt()
                        require(count in 0..100_000) { "index_count" }
                        val map = linkedMapOf<String, Entry>()
                        repeat(count) {
                            // Index record: key length, UTF-8 key, data offset, program count and end
                            // time.  The key length is checked before the key buffer is allocated.
                            val keyLength = input.readInt().also { require(it in 1..4096) { "key_size" } }
                            val key = ByteArray(keyLength).also(input::readFully).toString(Charsets.UTF_8)
                            val entryOffset = input.readInt()
                            val entryCount = input.readInt()
                            val until = input.readLong()
                            // Offsets must point into the program area before the index; record
                            // lengths inside that area are checked only when programs decodes
                            // them.
                            require(entryOffset in 0 until index && entryCount in 1..100_000) { "entry" }
                            map[key] = Entry(entryOffset, entryCount, until)
                        }
                        map
                    }
                    GuideSnapshot(
                        raf.channel.map(FileChannel.MapMode.READ_ONLY, 0, size),
                        map,
                        size
                    )
                }
            }.onFailure { error ->
                val reason = when (error) {
                    is FileNotFoundException -> "missing"
                    is IllegalArgumentException ->
                        error.message.takeIf { it in rejectionReasons } ?: "invalid"
                    else -> "invalid_${error.javaClass.simpleName}"
                }
                // A truncated index, for example, makes readInt throw EOFException, which is
                // reported as invalid_EOFException.
                onMiss(reason)
            }.getOrNull()
    }
}
