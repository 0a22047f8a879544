/*
 * Reads the format, bit depth, sample rate and channel count straight from the leading bytes of
 * FLAC, WAV and APE files. It returns null when a signature or a required field check fails. Each
 * public probe checks magic bytes, then reads fixed-offset fields with the little-endian helpers
 * or FLAC's big-endian bit packing, and builds a ProbeSpec. Both APE header layouts, chosen by
 * version, feed one shared builder, which is the only place a duration is computed. No state is
 * kept, so the probes can run in any order on the same buffer.
 */
package com.fenberex.kood.music.player.core.format

/**
 * flac（例 "flac"）、wav（例 "wav"）与 ape/monkey's audio（例 "ape"）的纯字节头格式侦测，
 * 输出统一的 [ProbeSpec]（无须解码器）。各解析器都是纯函数。
 */
object FormatProbe {

    // ---- 锁定所用格式的已知字面量偏移 ----

    private const val FLAC_HEADER_SIZE = 34 + 8          // fLaC 标记 + 固定 STREAMINFO 块
    /**
     * STREAMINFO fields start right after the 4-byte marker and the 4-byte block header.
     */
    private const val STREAMINFO_OFFSET = 8              // fLaC（4）+ 块头（4）
    /**
     * Sixteen bytes reach bitsPerSample at payload offset 14–15.
     */
    private const val WAV_FMT_MIN_SIZE = 16               // 标准 PCM fmt 块的 sizeBytes

    // 现代 APE（版本 >= 3980）：描述符之后是 24 字节 APE_HEADER（所有多字节字段均 LE）。
    //   mac(4 "MAC ") + version(2) @4， descriptor 字节数(4) @8。
    private const val APE_PREFIX_SIZE = 12
    /**
     * Covers sample_rate at +20..23, so the buffer must hold the whole APE_HEADER.
     */
    private const val APE_HEADER_SIZE = 24
    private const val APE_DESCRIPTOR_MIN_BYTES = 52L
    /**
     * The descriptor length doubles as the offset of APE_HEADER, so a modern file needs at most
     * 256 + 24 = 280 header bytes.
     */
    private const val APE_DESCRIPTOR_MAX_BYTES = 256L

    // 传统 APE（< 3980）：固定 32 字节头，每帧块数固定，位深由格式标志给出。
    private const val APE_MODERN_VERSION = 3980
    private const val APE_LEGACY_MIN_VERSION = 3950
    private const val APE_MAX_VERSION = 3990
    private const val APE_LEGACY_HEADER_SIZE = 32
    /**
     * Legacy files get this fixed frame size instead of a per-file field, and it feeds the
     * duration calculation.
     */
    private const val APE_LEGACY_BLOCKS_PER_FRAME = 294912L
    private const val APE_FLAG_8_BIT = 1
    /**
     * The 8-bit flag is tested first, so flags 0x0009 yield 8 bits.
     */
    private const val APE_FLAG_24_BIT = 8

    // ---- FLAC ----

    fun flacStreamInfo(header: ByteArray): ProbeSpec? {
        // Needs at least 42 bytes: the marker plus the whole STREAMINFO block.
        if (header.size < FLAC_HEADER_SIZE) return null
        if (!matchesAscii(header, 0, "fLaC")) return null
        val streamInfo = STREAMINFO_OFFSET

        // STREAMINFO 第 10–13 字节：采样率 20 位、声道数减一 3 位、位深减一 5 位，均为 big-endian。
        val sampleRate = ((header[streamInfo + 10].toInt() and 0xFF) shl 12) or
            ((header[streamInfo + 11].toInt() and 0xFF) shl 4) or
            ((header[streamInfo + 12].toInt() and 0xFF) ushr 4)
        // Example: byte 10 = 0x0A, byte 11 = 0xC4 and byte 12 = 0x42 give a sample rate of 0xAC44
        // = 44100 and (0x42 >>> 1) & 7 = 1, which is 2 channels. A byte 13 of 0xF0 then gives 15,
        // which is 16 bits.
        val channelsMinusOne = ((header[streamInfo + 12].toInt() and 0xFF) ushr 1) and 0x7
        val bitsMinusOne = (((header[streamInfo + 13].toInt() and 0xFF) ushr 4) or
            (((header[streamInfo + 12].toInt() and 0x1)) shl 4))
        if (sampleRate == 0) return null

        return ProbeSpec(
            format = "flac",
            bitDepth = bitsMinusOne + 1,
            sampleRate = sampleRate,
            channels = channelsMinusOne + 1,
        )
    }

    // ---- WAV ----

    fun wavFmt(header: ByteArray): ProbeSpec? {
        // Twelve bytes here are the RIFF preamble: "RIFF", a 4-byte size and "WAVE". Chunks begin
        // after it.
        if (header.size < APE_PREFIX_SIZE) return null
        if (!matchesAscii(header, 0, "RIFF") || !matchesAscii(header, 8, "WAVE")) return null
        var offset = APE_PREFIX_SIZE.toLong()
        // Chunks are walked in file order, and each 8-byte chunk header must lie inside the
        // buffer. If "fmt " is not reached within the buffer, the result is null.
        while (offset + 8 <= header.size) {
            val chunkOffset = offset.toInt()
            val chunkId = asciiAt(header, chunkOffset, 4)
            // The size is read as a signed Int, so a size of 2^31 or more turns negative and is
            // rejected on the next line.
            val chunkSize = readIntLittleEndian(header, chunkOffset + 4).toLong()
            if (chunkSize < 0) return null
            if (chunkId == "fmt ") {
                if (chunkSize < WAV_FMT_MIN_SIZE) return null
                if (offset + 8 + WAV_FMT_MIN_SIZE > header.size) return null
                val fmtOffset = (offset + 8).toInt()

                // fmt 载荷：formatTag(2) channels(2) sampleRate(4) byteRate(4) blockAlign(2) bitsPerSample(2)
                val channels = readShortLittleEndian(header, fmtOffset + 2)
                val sampleRate = readIntLittleEndian(header, fmtOffset + 4)
                val bitsPerSample = readShortLittleEndian(header, fmtOffset + 14)
                if (channels <= 0 || sampleRate <= 0 || bitsPerSample <= 0) return null

                return ProbeSpec(
                    format = "wav",
                    bitDepth = bitsPerSample,
                    sampleRate = sampleRate,
                    channels = channels,
                )
            }
            // Odd-sized chunks carry one pad byte. A size of 13 advances 8 + 13 + 1 = 22 bytes.
            offset += 8 + chunkSize + (chunkSize and 1L)
        }
        return null
    }

    // ---- APE / Monkey's Audio ----

    fun apeHeader(header: ByteArray): ProbeSpec? {
        if (header.size < APE_PREFIX_SIZE) return null
        if (!matchesAscii(header, 0, "MAC ")) return null
        // The version is read as an unsigned 16-bit value. Only 3950–3990 is accepted, and
        // versions below 3980 take the fixed 32-byte layout.
        val version = readShortLittleEndian(header, 4)
        if (version < APE_LEGACY_MIN_VERSION || version > APE_MAX_VERSION) return null
        if (version < APE_MODERN_VERSION) return legacyApeSpec(header)

        // Masking keeps the 32-bit count unsigned, so a high-bit value is range-checked rather
        // than going negative.
        val descriptorBytes = readIntLittleEndian(header, 8).toLong() and 0xFFFF_FFFFL
        if (descriptorBytes < APE_DESCRIPTOR_MIN_BYTES || descriptorBytes > APE_DESCRIPTOR_MAX_BYTES) return null
        val headerOffset = descriptorBytes.toInt()
        if (headerOffset + APE_HEADER_SIZE > header.size) return null

        // APE_HEADER (24 bytes), little-endian, at the resolved offset: compression_level(2) @+0
        // format_flags(2) @+2, blocks_per_frame(4) @+4, final_frame_blocks(4) @+8, total_frames(4) @+12,
        // bits_per_sample(2) @+16, channels(2) @+18, sample_rate(4) @+20.
        val blocksPerFrame = readIntLittleEndian(header, headerOffset + 4).toLong() and 0xFFFF_FFFFL
        val finalFrameBlocks = readIntLittleEndian(header, headerOffset + 8).toLong() and 0xFFFF_FFFFL
        val totalFrames = readIntLittleEndian(header, headerOffset + 12).toLong() and 0xFFFF_FFFFL
        // An out-of-range bit depth becomes null instead of rejecting the file. Channels and
        // sample rate are filtered later in apeSpec.
        val bitsPerSample = readShortLittleEndian(header, headerOffset + 16).let { if (it in 1..64) it else null }
        val channels = readShortLittleEndian(header, headerOffset + 18)
        val sampleRate = readIntLittleEndian(header, headerOffset + 20).toLong() and 0xFFFF_FFFFL

        return apeSpec(blocksPerFrame, finalFrameBlocks, totalFrames, bitsPerSample, channels, sampleRate)
    }

    // 传统 APE（< 3980）：固定 32 字节头，无描述符。位深由格式标志给出；每帧块数固定。
    private fun legacyApeSpec(header: ByteArray): ProbeSpec? {
        if (header.size < APE_LEGACY_HEADER_SIZE) return null
        val formatFlags = readShortLittleEndian(header, 8)
        val bitsPerSample = when {
            formatFlags and APE_FLAG_8_BIT != 0 -> 8
            formatFlags and APE_FLAG_24_BIT != 0 -> 24
            else -> 16
        }
        // Frame counts sit at 24 and 28, channels at 10 and the sample rate at 12.
        val totalFrames = readIntLittleEndian(header, 24).toLong() and 0xFFFF_FFFFL // nTotalFrames
        val finalFrameBlocks = readIntLittleEndian(header, 28).toLong() and 0xFFFF_FFFFL // nFinalFrameSamples
        val channels = readShortLittleEndian(header, 10)
        val sampleRate = readIntLittleEndian(header, 12).toLong() and 0xFFFF_FFFFL
        return apeSpec(
            blocksPerFrame = APE_LEGACY_BLOCKS_PER_FRAME,
            finalFrameBlocks = finalFrameBlocks,
            totalFrames = totalFrames,
            bitsPerSample = bitsPerSample,
            channels = channels,
            sampleRate = sampleRate,
        )
    }

    // 组装 APE ProbeSpec 并计算时长。总帧为 0、头损坏或运算溢出时 durationMs 为 0，
    // 宁愿保留曲目，也不崩溃/拒绝。
    private fun apeSpec(
        blocksPerFrame: Long,
        finalFrameBlocks: Long,
        totalFrames: Long,
        bitsPerSample: Int?,
        channels: Int,
        sampleRate: Long,
    ): ProbeSpec {
        val totalBlocks = try {
            // The total is (totalFrames − 1) × blocksPerFrame + finalFrameBlocks. For example, 3
            // frames of 73728 with a final 1000 give 148456. With one frame, only finalFrameBlocks
            // counts, even if blocksPerFrame is 0.
            if (totalFrames <= 0L) 0L
            else if (totalFrames <= 1L || blocksPerFrame > 0L) {
                Math.addExact(Math.multiplyExact(totalFrames - 1, blocksPerFrame), finalFrameBlocks)
            } else {
                0L
            }
        } catch (_: ArithmeticException) {
            0L // overflowed; treat as malformed header
        }
        val durationMs = if (sampleRate > 0L && totalBlocks > 0L) {
            try {
                // Integer division truncates: 148456 × 1000 / 44100 = 3366 ms.
                Math.multiplyExact(totalBlocks, 1000L) / sampleRate
            } catch (_: ArithmeticException) {
                0L
            }
        } else {
            0L
        }
        // Once the header is accepted, an ApeSpec is always returned. Values outside range just
        // become null: a sample rate outside 1..Int.MAX_VALUE, or channels outside 1..8.
        return ProbeSpec(
            format = "ape",
            bitDepth = bitsPerSample,
            sampleRate = sampleRate.takeIf { it in 1..Int.MAX_VALUE }?.toInt(),
            channels = channels.takeIf { it in 1..8 },
            durationMs = durationMs,
        )
    }

    // ---- 字节助手 ----

    private fun matchesAscii(bytes: ByteArray, offset: Int, expected: String): Boolean {
        // Returns false instead of throwing when the expected text would run past the buffer.
        if (offset + expected.length > bytes.size) return false
        for (i in expected.indices) {
            if (bytes[offset + i] != expected[i].code.toByte()) return false
        }
        return true
    }

    private fun asciiAt(bytes: ByteArray, offset: Int, length: Int): String {
        if (offset + length > bytes.size) return ""
        return String(bytes, offset, length, Charsets.US_ASCII)
    }

    /**
     * Returns 0..65535 with no bounds check, so callers must make sure offset + 1 is in range.
     */
    private fun readShortLittleEndian(bytes: ByteArray, offset: Int): Int =
        (bytes[offset].toInt() and 0xFF) or ((bytes[offset + 1].toInt() and 0xFF) shl 8)

    /**
     * The result is signed, so callers mask it with 0xFFFF_FFFF where an unsigned value is needed.
     */
    private fun readIntLittleEndian(bytes: ByteArray, offset: Int): Int =
        (bytes[offset].toInt() and 0xFF) or
            ((bytes[offset + 1].toInt() and 0xFF) shl 8) or
            ((bytes[offset + 2].toInt() and 0xFF) shl 16) or
            ((bytes[offset + 3].toInt() and 0xFF) shl 24)
}
