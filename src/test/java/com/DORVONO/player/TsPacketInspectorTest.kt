/*
 * Checks TsPacketInspector on hand-built 188-byte MPEG-TS packets. It finds the video PID and
 * stream type from a PMT and tells HEVC from H.264 by that type. It also decides whether a
 * payload's NAL header marks an IDR keyframe under the codec it is given.
 */
package com.DORVONO.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TsPacketInspectorTest {
    /** A payload-start packet on [pid] whose payload begins with [payload]. */
    private fun packet(pid: Int, vararg payload: Int) = ByteArray(188) { 0xff.toByte() }.also {
        // Byte 1 sets payload_unit_start (0x40) plus the PID's top bits, byte 2 holds its low byte
        // and 0x10 in byte 3 means payload only. For example, pid 0x1000 gives 0x50 then 0x00.
        it[0] = 0x47; it[1] = (0x40 or (pid shr 8)).toByte(); it[2] = pid.toByte(); it[3] = 0x10
        payload.forEachIndexed { i, b -> it[4 + i] = b.toByte() }
    }

    /**
     * The payload is a 00 00 01 start code followed by the one NAL header byte under test.
     */
    private fun nal(header: Int) = packet(0x100, 0, 0, 1, header)

    @Test
    fun idrIsReadByTheCodecThePmtNames() {
        // PMT on PID 0x1000: one HEVC stream (type 0x24) on PID 0x100.
        val pmt = packet(0x1000, 0, 0x02, 0xb0, 0x12, 0, 1, 0xc1, 0, 0, 0xe1, 0x00, 0xf0, 0, 0x24, 0xe1, 0x00, 0xf0, 0)
        val (pid, type) = TsPacketInspector.videoStream(pmt, 0x1000)!!
        assertEquals(0x100, pid)
        assertTrue(TsPacketInspector.isHevc(type))
        assertFalse(TsPacketInspector.isHevc(0x1b))
        // H.264 non-IDR slice with nal_ref_idc 1 (0x21 would be HEVC type 16) is no keyframe.
        assertFalse(TsPacketInspector.containsIdr(nal(0x21), hevc = false))
        assertTrue(TsPacketInspector.containsIdr(nal(0x65), hevc = false))
        // HEVC IDR_W_RADL (type 19) is a keyframe; read as H.264 it is an SEI.
        assertTrue(TsPacketInspector.containsIdr(nal(0x26), hevc = true))
        assertFalse(TsPacketInspector.containsIdr(nal(0x26), hevc = false))
        // HEVC trailing picture (type 1, 0x02) is none either way.
        assertFalse(TsPacketInspector.containsIdr(nal(0x02), hevc = true))
    }
}
