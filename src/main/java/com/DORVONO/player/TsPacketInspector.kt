package com.DORVONO.player

internal object TsPacketInspector {
    const val PACKET = 188

    /**
     * Requires sync bytes at three consecutive packets; offset + 2 * PACKET < length keeps all three
     * reads inside the data.
     */
    fun synchronizedAt(data: ByteArray, offset: Int, length: Int): Boolean =
        offset + 2 * PACKET < length &&
            data[offset] == 0x47.toByte() &&
            data[offset + PACKET] == 0x47.toByte() &&
            data[offset + 2 * PACKET] == 0x47.toByte()

    fun pid(packet: ByteArray): Int =
        ((packet[1].toInt() and 0x1f) shl 8) or (packet[2].toInt() and 0xff)

    fun payloadStart(packet: ByteArray): Int {
        // Control 0 or 2 carries no payload; 3 has an adaptation field whose length byte precedes
        // the payload.
        val adaptationControl = (packet[3].toInt() shr 4) and 0x03
        if (adaptationControl == 0 || adaptationControl == 2) return -1
        var offset = 4
        if (adaptationControl == 3) offset += 1 + (packet[4].toInt() and 0xff)
        return if (offset < PACKET) offset else -1
    }

    fun pmtPid(pat: ByteArray): Int? {
        // Only a packet on PID 0 that starts a section is parsed.
        if (pid(pat) != 0 || (pat[1].toInt() and 0x40) == 0) return null
        val start = payloadStart(pat)
        if (start < 0) return null
        // Skips the pointer field to reach the section start.
        var offset = start + 1 + (pat[start].toInt() and 0xff)
        // Table id 0 is required; 12 bytes cover the 8-byte header and one 4-byte entry.
        if (offset + 12 > PACKET || pat[offset] != 0.toByte()) return null
        // Section length counts from after the length field and includes a 4-byte CRC, excluded
        // here; the packet end also caps it.
        val limit = minOf(PACKET, offset + 3 + (((pat[offset + 1].toInt() and 0x0f) shl 8) or
            (pat[offset + 2].toInt() and 0xff)) - 4)
        offset += 8
        while (offset + 4 <= limit) {
            val program = ((pat[offset].toInt() and 0xff) shl 8) or (pat[offset + 1].toInt() and 0xff)
            // Program number 0 is skipped; the first nonzero program's PID is returned.
            if (program > 0) {
                return ((pat[offset + 2].toInt() and 0x1f) shl 8) or (pat[offset + 3].toInt() and 0xff)
            }
            offset += 4
        }
        return null
    }

    /** The first video elementary stream of the PMT as its PID and stream type. */
    fun videoStream(pmt: ByteArray, expectedPid: Int): Pair<Int, Int>? {
        if (pid(pmt) != expectedPid || (pmt[1].toInt() and 0x40) == 0) return null
        val start = payloadStart(pmt)
        if (start < 0) return null
        val section = start + 1 + (pmt[start].toInt() and 0xff)
        // Table id 0x02 is required; its 12-byte fixed header precedes the program info
        // descriptors.
        if (section + 12 > PACKET || pmt[section] != 0x02.toByte()) return null
        val sectionLength = ((pmt[section + 1].toInt() and 0x0f) shl 8) or
            (pmt[section + 2].toInt() and 0xff)
        val programInfoLength = ((pmt[section + 10].toInt() and 0x0f) shl 8) or
            (pmt[section + 11].toInt() and 0xff)
        val payloadEnd = minOf(PACKET, section + 3 + sectionLength - 4)
        var offset = section + 12 + programInfoLength
        while (offset + 5 <= payloadEnd) {
            val type = pmt[offset].toInt() and 0xff
            // Returns the first elementary stream whose type is in this set; others are skipped by
            // their info length.
            if (type in setOf(0x01, 0x02, 0x10, 0x1b, 0x24, 0x27, 0x42)) {
                return (((pmt[offset + 1].toInt() and 0x1f) shl 8) or (pmt[offset + 2].toInt() and 0xff)) to type
            }
            val esInfoLength = ((pmt[offset + 3].toInt() and 0x0f) shl 8) or
                (pmt[offset + 4].toInt() and 0xff)
            offset += 5 + esInfoLength
        }
        return null
    }

    /**
     * Tests the payload unit start indicator.
     */
    fun startOfPes(packet: ByteArray): Boolean = (packet[1].toInt() and 0x40) != 0

    /** Reads the random access indicator of the packet's adaptation field. */
    fun randomAccess(packet: ByteArray): Boolean =
        ((packet[3].toInt() shr 4) and 0x03) == 3 &&
            (packet[4].toInt() and 0xff) > 0 &&
            (packet[5].toInt() and 0x40) != 0

    /** Stream types 0x24 and 0x27 carry HEVC; the others are read as H.264. */
    fun isHevc(streamType: Int): Boolean = streamType == 0x24 || streamType == 0x27

    /** Scans the payload for a start code followed by an IDR NAL unit of the stream's codec. */
    fun containsIdr(packet: ByteArray, hevc: Boolean): Boolean {
        val start = payloadStart(packet)
        if (start < 0) return false
        // Stops five bytes early so the start code and header byte reads stay inside the packet.
        for (offset in start until PACKET - 5) {
            if (packet[offset] != 0.toByte() ||
                packet[offset + 1] != 0.toByte() ||
                packet[offset + 2] != 1.toByte()) continue
            val nal = packet[offset + 3].toInt() and 0xff
            // The header byte is read as HEVC (types 16 to 21) or H.264 (type 5) as the PMT says.
            val h264Idr = (nal and 0x1f) == 5
            val hevcType = (nal shr 1) and 0x3f
            val hevcIdr = hevcType in 16..21
            if (if (hevc) hevcIdr else h264Idr) return true
        }
        return false
    }
}
