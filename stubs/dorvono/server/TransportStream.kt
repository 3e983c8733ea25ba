// Part of the stand-in provider server (ProviderServer.kt): the MPEG-TS bytes it serves for live channels,
// movies, episodes and catch-up. Each second is a PAT, a PMT and 25 H.264 access units on PID 0x100: one
// IDR picture (SPS, PPS and I_PCM macroblocks of one flat colour) followed by 24 P pictures that skip
// every macroblock, each in a PES packet with its PTS, the first TS packet of a picture carrying the PCR.
package dorvono.server

import java.io.ByteArrayOutputStream

/**
 * The stream is a 32 by 32 picture (two by two macroblocks) of one flat colour that never moves.
 * The PMT lists only this H.264 stream and no audio, unlike a provider's real channels, which
 * carry sound.
 */
internal class TransportStream(seed: Int) {
    private val continuity = IntArray(3)
    private var frame = 0L
    private var idrId = 0
    private val luma = 40 + Math.floorMod(seed * 37, 170)
    private val blue = 40 + Math.floorMod(seed * 53, 170)
    private val red = 40 + Math.floorMod(seed * 71, 170)

    /** The next second of the stream. */
    fun nextSecond(): ByteArray {
        val out = ByteArrayOutputStream(8 * 1024)
        psi(out, 0, PAT)
        psi(out, 1, PMT)
        for (i in 0 until FPS) {
            val pts = 90_000L + frame * (90_000L / FPS)
            val key = i == 0
            pes(out, accessUnit(key, i), pts, key)
            frame++
        }
        return out.toByteArray()
    }

    /** [seconds] seconds of the stream, from its start. */
    fun seconds(seconds: Int): ByteArray {
        val out = ByteArrayOutputStream()
        repeat(seconds) { out.write(nextSecond()) }
        return out.toByteArray()
    }

    private fun accessUnit(key: Boolean, frameNum: Int): ByteArray {
        val out = ByteArrayOutputStream()
        nal(out, 0, 9, byteArrayOf(0xF0.toByte()))
        if (key) {
            nal(out, 3, 7, sps())
            nal(out, 3, 8, pps())
            nal(out, 3, 5, idrSlice())
        } else {
            nal(out, 2, 1, pSlice(frameNum % 16))
        }
        return out.toByteArray()
    }

    private fun sps(): ByteArray = Bits().apply {
        u(8, 66); u(8, 0xC0); u(8, 10)
        ue(0); ue(0); ue(2); ue(1); u(1, 0)
        ue(MB_W - 1); ue(MB_H - 1)
        u(1, 1); u(1, 1); u(1, 0); u(1, 0)
    }.trailing()

    private fun pps(): ByteArray = Bits().apply {
        ue(0); ue(0); u(1, 0); u(1, 0); ue(0); ue(0); ue(0)
        u(1, 0); u(2, 0); se(0); se(0); se(0)
        u(1, 1); u(1, 0); u(1, 0)
    }.trailing()

    private fun idrSlice(): ByteArray = Bits().apply {
        ue(0); ue(7); ue(0); u(4, 0); ue(idrId); idrId = (idrId + 1) % 2
        u(1, 0); u(1, 0)
        se(0); ue(1)
        repeat(MB_W * MB_H) {
            ue(25)
            align()
            repeat(256) { u(8, luma) }
            repeat(64) { u(8, blue) }
            repeat(64) { u(8, red) }
        }
    }.trailing()

    private fun pSlice(frameNum: Int): ByteArray = Bits().apply {
        ue(0); ue(5); ue(0); u(4, frameNum)
        u(1, 0); u(1, 0); u(1, 0)
        se(0); ue(1)
        ue(MB_W * MB_H)
    }.trailing()

    /** A NAL unit with its start code; the payload gets emulation prevention bytes. */
    private fun nal(out: ByteArrayOutputStream, refIdc: Int, type: Int, rbsp: ByteArray) {
        out.write(byteArrayOf(0, 0, 0, 1, ((refIdc shl 5) or type).toByte()))
        var zeros = 0
        for (b in rbsp) {
            val v = b.toInt() and 0xFF
            if (zeros >= 2 && v <= 3) {
                out.write(3)
                zeros = 0
            }
            out.write(v)
            zeros = if (v == 0) zeros + 1 else 0
        }
    }

    private fun psi(out: ByteArrayOutputStream, index: Int, section: ByteArray) {
        val packet = ByteArray(188) { 0xFF.toByte() }
        val pid = PSI_PIDS[index]
        packet[0] = 0x47
        packet[1] = (0x40 or (pid shr 8)).toByte()
        packet[2] = pid.toByte()
        packet[3] = (0x10 or continuity[index]).toByte()
        continuity[index] = (continuity[index] + 1) and 0x0F
        packet[4] = 0
        section.copyInto(packet, 5)
        out.write(packet)
    }

    private fun pes(out: ByteArrayOutputStream, es: ByteArray, pts: Long, key: Boolean) {
        val header = byteArrayOf(
            0, 0, 1, 0xE0.toByte(), 0, 0, 0x80.toByte(), 0x80.toByte(), 5,
            (0x21 or ((pts shr 29).toInt() and 0x0E)).toByte(),
            (pts shr 22).toByte(), (((pts shr 14).toInt() and 0xFE) or 1).toByte(),
            (pts shr 7).toByte(), (((pts shl 1).toInt() and 0xFE) or 1).toByte()
        )
        val data = header + es
        var pos = 0
        var first = true
        while (pos < data.size) {
            val pcr = pts - 9_000L
            val core = if (first) byteArrayOf(
                (if (key) 0x50 else 0x10).toByte(),
                (pcr shr 25).toByte(), (pcr shr 17).toByte(), (pcr shr 9).toByte(), (pcr shr 1).toByte(),
                (((pcr.toInt() and 1) shl 7) or 0x7E).toByte(), 0
            ) else ByteArray(0)
            var adaptation = if (core.isEmpty()) 0 else 1 + core.size
            val take = minOf(184 - adaptation, data.size - pos)
            adaptation = 184 - take
            val packet = ByteArray(188) { 0xFF.toByte() }
            packet[0] = 0x47
            packet[1] = ((if (first) 0x40 else 0) or (VIDEO_PID shr 8)).toByte()
            packet[2] = VIDEO_PID.toByte()
            packet[3] = ((if (adaptation > 0) 0x30 else 0x10) or continuity[2]).toByte()
            continuity[2] = (continuity[2] + 1) and 0x0F
            if (adaptation > 0) {
                packet[4] = (adaptation - 1).toByte()
                if (core.isNotEmpty()) core.copyInto(packet, 5) else if (adaptation > 1) packet[5] = 0
            }
            data.copyInto(packet, 4 + adaptation, pos, pos + take)
            out.write(packet)
            pos += take
            first = false
        }
    }

    private class Bits {
        private val out = ByteArrayOutputStream()
        private var current = 0
        private var count = 0

        fun u(bits: Int, value: Int) {
            for (i in bits - 1 downTo 0) {
                current = (current shl 1) or ((value shr i) and 1)
                if (++count == 8) {
                    out.write(current)
                    current = 0
                    count = 0
                }
            }
        }

        fun ue(value: Int) {
            val x = value + 1
            val length = 32 - Integer.numberOfLeadingZeros(x)
            u(length - 1, 0)
            u(length, x)
        }

        fun se(value: Int) = ue(if (value > 0) 2 * value - 1 else -2 * value)

        fun align() {
            while (count != 0) u(1, 0)
        }

        fun trailing(): ByteArray {
            u(1, 1)
            align()
            return out.toByteArray()
        }
    }

    private companion object {
        const val FPS = 25
        const val MB_W = 2
        const val MB_H = 2
        const val VIDEO_PID = 0x100
        val PSI_PIDS = intArrayOf(0, 0x1000)
        val PAT = section(0x00, 1, byteArrayOf(0, 1, 0xF0.toByte(), 0))
        val PMT = section(
            0x02, 1,
            byteArrayOf(0xE1.toByte(), 0, 0xF0.toByte(), 0, 0x1B, 0xE1.toByte(), 0, 0xF0.toByte(), 0)
        )

        /** A PSI section (table id, id, version 0, one section) with its CRC-32. */
        fun section(tableId: Int, id: Int, body: ByteArray): ByteArray {
            val length = 5 + body.size + 4
            val head = byteArrayOf(
                tableId.toByte(), (0xB0 or (length shr 8)).toByte(), length.toByte(),
                (id shr 8).toByte(), id.toByte(), 0xC1.toByte(), 0, 0
            )
            val withoutCrc = head + body
            var crc = -1
            for (b in withoutCrc) {
                crc = crc xor ((b.toInt() and 0xFF) shl 24)
                repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
            }
            return withoutCrc + byteArrayOf((crc ushr 24).toByte(), (crc ushr 16).toByte(), (crc ushr 8).toByte(), crc.toByte())
        }
    }
}
