/*
 * Turns the raw bytes of a CUE sheet into a CueParseResult. It tries decoders in a fixed order:
 * BOM first, then strict UTF-8, then a zero-byte UTF-16 guess, then GB18030. The text is then read
 * line by line, keeping FILE, TRACK, INDEX 01, TITLE and PERFORMER and ignoring every other
 * command. The collected track starts are filtered, sorted and deduplicated into CueTrack values.
 * Problems come back as Invalid or Unsupported results, and exceptions thrown while decoding or
 * scanning are caught and turned into Invalid.
 */
package com.fenberex.kood.music.player.data.cue

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.Locale

object CueParser {
    private const val NUL = '\u0000'

    /**
     * Any exception from decoding, or a null text, yields Invalid; the duration is passed on
     * unchanged.
     */
    fun parse(bytes: ByteArray, totalDurationMs: Long): CueParseResult =
        runCatching { decode(bytes) }
            .getOrNull()
            ?.let { text -> parse(text, totalDurationMs) }
            ?: CueParseResult.Invalid("无法识别 CUE 文件编码")

    fun parse(text: String, totalDurationMs: Long): CueParseResult {
        // Decoded text containing a NUL character is rejected before any line is scanned.
        if (text.contains(NUL)) {
            return CueParseResult.Invalid("CUE 文件包含空字节")
        }
        // A scanning exception becomes Invalid carrying its message, or its class name when the
        // message is null.
        return runCatching {
            parseSheet(text)
        }.getOrElse { error ->
            CueParseResult.Invalid(error.message ?: error.javaClass.simpleName)
        }
    }

    private fun parseSheet(text: String): CueParseResult {
        var audioFile: String? = null
        var fileCount = 0
        var globalTitle: String? = null
        var globalPerformer: String? = null
        var currentTrack: MutableTrack? = null
        val tracks = mutableListOf<MutableTrack>()
        // Set by the first TRACK and never cleared, so after it TITLE and PERFORMER go to the
        // current track, never to the album.
        var inTrack = false

        text.lines().forEach { rawLine ->
            val line = rawLine.trim()
            if (line.isEmpty()) return@forEach
            // The command is the text before the first whitespace, upper-cased so that lower-case
            // commands match; the value is the trimmed rest, or empty when there is none.
            val separator = line.indexOfFirst { it.isWhitespace() }
            val command = (if (separator < 0) line else line.substring(0, separator)).uppercase(Locale.ROOT)
            val value = if (separator >= 0) line.substring(separator).trim() else ""
            when (command) {
                "FILE" -> {
                    fileCount += 1
                    // A second FILE stops parsing at once with Unsupported, even if tracks were
                    // already read.
                    if (fileCount > 1) return CueParseResult.Unsupported(MULTI_FILE_REASON)
                    audioFile = parseFileName(value)
                }

                "TRACK" -> {
                    val parts = value.split(WHITESPACE).filter { it.isNotEmpty() }
                    val number = parts.getOrNull(0)?.toIntOrNull()
                    val type = parts.getOrNull(1)?.uppercase(Locale.ROOT)
                    // Only numbered AUDIO tracks are kept; any other TRACK sets currentTrack to
                    // null, so its INDEX, TITLE and PERFORMER lines are dropped rather than
                    // falling back to the album.
                    currentTrack = if (number != null && type == "AUDIO") {
                        MutableTrack(number).also { tracks += it }
                    } else {
                        null
                    }
                    inTrack = true
                }

                "INDEX" -> {
                    val track = currentTrack ?: return@forEach
                    val parts = value.split(WHITESPACE).filter { it.isNotEmpty() }
                    // Only INDEX 01 marks a track start; INDEX 00 and higher indexes are skipped.
                    if (parts.getOrNull(0) != "01") return@forEach
                    // A malformed INDEX 01 time fails the whole sheet, e.g. "01 3:5" has only two
                    // time fields.
                    val startMs = parseCueTime(parts.getOrNull(1))
                        ?: return CueParseResult.Invalid("无效的 INDEX 01 时间：${value.ifEmpty { "<空>" }}")
                    // If a track repeats INDEX 01, the first one wins.
                    if (track.startMs == null) track.startMs = startMs
                }

                "TITLE" -> {
                    val title = unquote(value)
                    if (inTrack) currentTrack?.title = title else globalTitle = title
                }

                "PERFORMER" -> {
                    val performer = unquote(value)
                    if (inTrack) currentTrack?.performer = performer else globalPerformer = performer
                }
            }
        }

        if (fileCount == 0) return CueParseResult.Invalid("未找到 FILE 声明")
        // Tracks without INDEX 01 are dropped; sortedBy is stable and distinctBy keeps the first,
        // so of two tracks with the same start the earlier one in the file survives.
        val parsedTracks = tracks
            .filter { it.startMs != null }
            .sortedBy { it.startMs }
            .distinctBy { it.startMs }
            .map {
                CueTrack(
                    number = it.number,
                    title = it.title.cleaned(),
                    performer = it.performer.cleaned(),
                    startMs = requireNotNull(it.startMs)
                )
            }
        if (parsedTracks.isEmpty()) return CueParseResult.Invalid("未找到可用的 TRACK/INDEX 01")
        // file becomes empty when the FILE value parsed to null.
        return CueParseResult.Success(
            file = audioFile.orEmpty(),
            album = globalTitle.cleaned(),
            albumArtist = globalPerformer.cleaned(),
            tracks = parsedTracks
        )
    }

    // Parses MM:SS:FF, where a frame is 1/75 of a second.
    private fun parseCueTime(value: String?): Long? {
        val parts = value?.split(':') ?: return null
        if (parts.size != 3) return null
        val minutes = parts[0].toIntOrNull() ?: return null
        val seconds = parts[1].toIntOrNull() ?: return null
        val frames = parts[2].toIntOrNull() ?: return null
        if (minutes < 0 || seconds < 0 || seconds >= 60 || frames < 0 || frames >= 75) return null
        // Fractional milliseconds truncate: 03:25:37 gives 180000 + 25000 + 37000/75 = 205493.
        // Minutes have no upper bound.
        return minutes * 60_000L + seconds * 1_000L + frames * 1_000L / 75L
    }

    private fun parseFileName(value: String): String? {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return null
        // A quoted name runs to the next quote, or to the end when unclosed; an unquoted name
        // stops at the first space or tab, so a file type word after it is left out.
        if (trimmed.first() == '"') {
            val end = trimmed.indexOf('"', 1)
            return (if (end > 0) trimmed.substring(1, end) else trimmed.substring(1)).trim().takeIf { it.isNotEmpty() }
        }
        return trimmed.substringBefore(' ').substringBefore('\t').takeIf { it.isNotEmpty() }
    }

    private fun unquote(value: String): String? =
        value.trim().takeIf { it.isNotEmpty() }?.let { raw ->
            if (raw.length >= 2 && raw.first() == '"' && raw.last() == '"') {
                raw.substring(1, raw.length - 1)
            } else {
                raw
            }
        }.cleaned()

    private fun String?.cleaned(): String? = this?.trim()?.takeIf { it.isNotEmpty() }

    /**
     * The matching BOM bytes are cut off before decoding; empty input counts as plain UTF-8.
     */
    internal fun decodeText(bytes: ByteArray): CueText = when {
        bytes.isEmpty() -> CueText("", CueEncoding.UTF8)
        bytes.startsWith(UTF8_BOM) -> CueText(String(bytes, UTF8_BOM.size, bytes.size - UTF8_BOM.size, Charsets.UTF_8), CueEncoding.UTF8_BOM)
        bytes.startsWith(UTF16_LE_BOM) -> CueText(String(bytes, UTF16_LE_BOM.size, bytes.size - UTF16_LE_BOM.size, Charsets.UTF_16LE), CueEncoding.UTF16_LE)
        bytes.startsWith(UTF16_BE_BOM) -> CueText(String(bytes, UTF16_BE_BOM.size, bytes.size - UTF16_BE_BOM.size, Charsets.UTF_16BE), CueEncoding.UTF16_BE)
        else -> decodeWithoutBom(bytes)
    }

    private fun decode(bytes: ByteArray): String? = decodeText(bytes).text

    private fun decodeWithoutBom(bytes: ByteArray): CueText {
        val utf8 = bytes.decodeStrictUtf8()
        // Valid UTF-8 without NUL is taken first; ASCII-range UTF-16 is also valid UTF-8 but full
        // of NULs, so it falls through to the UTF-16 guess.
        if (utf8 != null && utf8.none { it == NUL }) {
            return CueText(utf8, CueEncoding.UTF8)
        }
        guessBomlessUtf16(bytes)?.let { charset ->
            val encoding = if (charset == Charsets.UTF_16LE) CueEncoding.UTF16_LE else CueEncoding.UTF16_BE
            return CueText(String(bytes, charset), encoding)
        }
        // Valid UTF-8 that contains NUL but does not look like UTF-16 is still returned as UTF-8;
        // only bytes failing strict UTF-8 reach GB18030.
        if (utf8 != null) return CueText(utf8, CueEncoding.UTF8)
        return CueText(String(bytes, Charset.forName("GB18030")), CueEncoding.GB18030)
    }

    private fun ByteArray.decodeStrictUtf8(): String? = try {
        // REPORT makes bad sequences throw instead of becoming replacement characters, which is
        // what lets invalid UTF-8 return null here.
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(this))
            .toString()
    } catch (e: CharacterCodingException) {
        null
    }

    // Guesses BOM-less UTF-16 from where zero bytes sit in the first few bytes:
    // all odd positions zero means little endian, all even positions zero means big endian.
    private fun guessBomlessUtf16(bytes: ByteArray): Charset? {
        val sample = minOf(bytes.size, UTF16_PROBE_BYTES)
        // Fewer than 4 bytes gives no guess.
        if (sample < 4) return null
        var evenZeros = 0
        var oddZeros = 0
        for (index in 0 until sample) {
            if (bytes[index] != 0.toByte()) continue
            if (index % 2 == 0) evenZeros += 1 else oddZeros += 1
        }
        // An 8-byte sample has 4 even and 4 odd positions; "A\0B\0C\0D\0" has all 4 odd bytes zero
        // and no even zero, so it reads as little endian.
        val evenCount = (sample + 1) / 2
        val oddCount = sample / 2
        return when {
            // The other parity must hold at least one nonzero byte, so an all-zero sample matches
            // neither order.
            oddZeros == oddCount && evenZeros < evenCount -> Charsets.UTF_16LE
            evenZeros == evenCount && oddZeros < oddCount -> Charsets.UTF_16BE
            else -> null
        }
    }

    private fun ByteArray.startsWith(prefix: ByteArray): Boolean {
        if (size < prefix.size) return false
        return prefix.indices.all { this[it] == prefix[it] }
    }

    /**
     * Collects one track's fields while lines are read; startMs stays null until its INDEX 01.
     */
    private class MutableTrack(val number: Int) {
        var title: String? = null
        var performer: String? = null
        var startMs: Long? = null
    }

    private const val MULTI_FILE_REASON = "多文件 CUE 暂不支持"
    private val WHITESPACE = Regex("\\s+")
    private val UTF8_BOM = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte())
    private val UTF16_LE_BOM = byteArrayOf(0xFF.toByte(), 0xFE.toByte())
    private val UTF16_BE_BOM = byteArrayOf(0xFE.toByte(), 0xFF.toByte())
    private const val UTF16_PROBE_BYTES = 8
}
