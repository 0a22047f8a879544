/*
 * Builds minimal FLAC, WAV and APE headers in memory and checks what FormatProbe reads from each:
 * bit depth, sample rate and channel count, plus a duration in milliseconds for APE. It also
 * checks that a truncated, zero-rate, mislabelled or unsupported header gives null.
 */
package com.fenberex.kood.music.player.core.format

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FormatProbeTest {

    /**
     * Fills a zeroed little-endian buffer of the given size, since WAV and APE headers are
     * little-endian; any bytes left unwritten stay zero.
     */
    private fun le(size: Int, fill: ByteBuffer.() -> Unit): ByteArray =
        ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(fill).array()

    /**
     * 42 bytes is the 4-byte marker, a 4-byte block header and the 34-byte STREAMINFO block.
     */
    private fun flac(sampleRate: Int, channels: Int, bits: Int): ByteArray {
        val header = ByteArray(42)
        "fLaC".toByteArray().copyInto(header)
        header[4] = 0x80.toByte() // last block, STREAMINFO
        // Low byte of the 24-bit block length: STREAMINFO is 34 bytes long.
        header[7] = 34
        // STREAMINFO bytes 10..13: 20 bits rate, 3 bits channels-1, 5 bits depth-1, then samples.
        val packed = (sampleRate.toLong() shl 12) or ((channels - 1).toLong() shl 9) or ((bits - 1).toLong() shl 4)
        // Writes the packed word most significant byte first into bytes 18..21, as FLAC fields are
        // big-endian; a rate of 96000 fits in the top 20 bits.
        for (i in 0 until 4) header[18 + i] = (packed ushr (24 - 8 * i)).toByte()
        return header
    }

    /**
     * Lays out RIFF, WAVE and a 16-byte PCM fmt chunk; with extraChunk, a LIST chunk sits before
     * fmt, so the probe has to walk past it.
     */
    private fun wav(channels: Int, sampleRate: Int, bits: Int, extraChunk: Int = 0): ByteArray = le(44 + extraChunk) {
        put("RIFF".toByteArray()); putInt(36 + extraChunk); put("WAVE".toByteArray())
        // For 14, the LIST chunk declares 5 bytes, which pads to 6; its 8-byte header plus those 6
        // bytes fill the 14 reserved, so fmt starts at offset 26.
        if (extraChunk > 0) { put("LIST".toByteArray()); putInt(extraChunk - 9); position(position() + extraChunk - 8) }
        put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(channels.toShort()); putInt(sampleRate)
        // Byte rate and block align are derived from the same channels, rate and depth, so the
        // header agrees with itself.
        putInt(sampleRate * channels * bits / 8); putShort((channels * bits / 8).toShort()); putShort(bits.toShort())
    }

    @Test
    fun flacStreamInfoGivesRateChannelsAndDepth() {
        assertEquals(ProbeSpec("flac", 24, 96000, 2), FormatProbe.flacStreamInfo(flac(96000, 2, 24)))
        assertNull(FormatProbe.flacStreamInfo(flac(0, 2, 16)))
        // 41 bytes cuts off the last STREAMINFO byte, so the header is too short to read.
        assertNull(FormatProbe.flacStreamInfo(flac(44100, 2, 16).copyOf(41)))
    }

    @Test
    fun wavWalksChunksToFmt() {
        assertEquals(ProbeSpec("wav", 16, 44100, 2), FormatProbe.wavFmt(wav(2, 44100, 16)))
        // An odd-sized chunk before fmt is padded to even length.
        assertEquals(ProbeSpec("wav", 24, 48000, 1), FormatProbe.wavFmt(wav(1, 48000, 24, extraChunk = 14)))
        // Overwriting byte 8 breaks only the WAVE form type, and that alone makes the probe give
        // up.
        assertNull(FormatProbe.wavFmt(wav(2, 44100, 16).also { it[8] = 'X'.code.toByte() }))
    }

    @Test
    fun apeModernAndLegacyHeaders() {
        val modern = le(76) {
            // Version 3990 layout: the int 52 is the descriptor length, so the header block is
            // written at offset 52.
            put("MAC ".toByteArray()); putShort(3990); putShort(0); putInt(52)
            position(52)
            // Header fields in order: compression level, flags, blocks per frame, final frame
            // blocks, total frames, bits, channels and sample rate.
            putShort(2000); putShort(0); putInt(73728); putInt(1000); putInt(3); putShort(16); putShort(2); putInt(44100)
        }
        // (3 - 1) * 73728 + 1000 blocks at 44100 Hz.
        assertEquals(ProbeSpec("ape", 16, 44100, 2, 148_458 * 1000L / 44100), FormatProbe.apeHeader(modern))

        val legacy = le(32) {
            // Legacy version 3970 layout: compression level, flags, channels and rate follow the
            // version directly, with no descriptor.
            put("MAC ".toByteArray()); putShort(3970); putShort(2000); putShort(8); putShort(2); putInt(44100)
            // After two zero fields come the total frames (3) and the final frame blocks (1000).
            putInt(0); putInt(0); putInt(3); putInt(1000)
        }
        // This layout has no bits field, so flags 8 must yield depth 24; 590_824 is 2 × 294_912 +
        // 1000, so this version counts 294_912 blocks per frame.
        assertEquals(ProbeSpec("ape", 24, 44100, 2, 590_824 * 1000L / 44100), FormatProbe.apeHeader(legacy))

        assertNull(FormatProbe.apeHeader(legacy.copyOf().also { it[4] = 0x10; it[5] = 0x0F })) // version 3856
    }
}
