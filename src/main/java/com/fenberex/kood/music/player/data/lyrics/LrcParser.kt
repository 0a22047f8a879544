/*
 * Turns LRC bytes or text into Lyrics. Bytes are decoded first, then each line is sorted into one
 * of these cases: offset tag, timestamped lyric, dropped metadata or broken timestamp, or plain
 * text. If any timestamped lines exist, they win; otherwise the plain lines are joined into one
 * unsynced entry. Any exception during parsing yields null.
 */
package com.fenberex.kood.music.player.data.lyrics

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

/**
 * LRC 解析器（纯函数，无 Android 依赖）。
 *
 * 支持：多时间戳行、全局 offset 标签、[xx:xx] 秒级时间戳、[xx:xx.xx]/[xx:xx.xxx] 小数秒、[ti:]/[ar:]/[by:]
 * 等元数据行（跳过）、歌词内元数据（"作词:/作曲:/编曲:"）保留；
 * 同一时间戳文本按出现顺序输出。
 *
 * 字节 → 字符串：去除 UTF-8 BOM → 严格 UTF-8 → GB18030 回退。
 */
object LrcParser {

    // [mm:ss] / [mm:ss.x] / [mm:ss.xx] / [mm:ss.xxx]，毫秒位数 0..3。
    // 分钟最多 3 位，接受长音频的分钟值。
    private val TIMESTAMP = Regex("""\[(\d{1,3}):(\d{1,2})(?:[.:](\d{1,3}))?]""")

    // [offset:±ms] 仅匹配带可选正负号的数字。
    private val OFFSET_TAG = Regex(
        """\[\s*offset\s*:\s*([+-]?\d+)\s*]""",
        RegexOption.IGNORE_CASE,
    )

    // 元数据行（[ti:xxx] [ar:xxx] [by:xxx] 等）—— 开头必须是字母。
    private val METADATA_TAG = Regex("""^\[[A-Za-z][A-Za-z0-9_#]*:[^]]*]""")

    /**
     * Decode errors and parse exceptions both become null, and null is also returned when no
     * usable lines exist.
     */
    fun parse(bytes: ByteArray): Lyrics? = runCatching { parseInternal(decode(bytes)) }.getOrNull()

    fun parse(text: String): Lyrics? = runCatching { parseInternal(text) }.getOrNull()

    private fun decode(bytes: ByteArray): String {
        // BOM 检测
        val view = if (bytes.size >= 3 &&
            bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()
        ) {
            // Drops the three BOM bytes before they reach the strict decoder.
            bytes.copyOfRange(3, bytes.size)
        } else {
            bytes
        }
        // 严格 UTF-8 解码（出错即抛异常）；失败则 GB18030 回退
        return try {
            // REPORT makes malformed bytes throw instead of being replaced, and that throw is what
            // triggers the GB18030 fallback.
            val decoder = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            decoder.decode(ByteBuffer.wrap(view)).toString()
        } catch (_: CharacterCodingException) {
            String(view, Charset.forName("GB18030"))
        }
    }

    private fun parseInternal(rawText: String): Lyrics? {
        val stripped = rawText.removePrefix("\uFEFF")
        var offsetMs = 0L
        val timed = mutableListOf<LyricLine>()
        val plain = mutableListOf<String>()

        stripped.lineSequence().forEach { line ->
            // offset 标签先于时间戳检查
            var trimmed = line.trim()
            if (trimmed.isEmpty()) return@forEach

            // The offset tag is stripped from the line. The last parseable value applies to the
            // whole file, even if it appears after the lyrics. Any text left on the line is parsed
            // normally.
            if (OFFSET_TAG.containsMatchIn(trimmed)) {
                trimmed = OFFSET_TAG.replace(trimmed) { m ->
                    m.groupValues[1].toLongOrNull()?.let { offsetMs = it }
                    ""
                }.trim()
                if (trimmed.isEmpty()) return@forEach
            }

            val (timestamps, textStart) = parseTimestamps(trimmed)
            if (timestamps.isNotEmpty()) {
                val text = trimmed.substring(textStart).trim()
                // Timestamped lines with no text are dropped, not kept as plain text, because of
                // the return below.
                if (text.isNotEmpty()) {
                    timestamps.forEach { timed.add(LyricLine(it, text)) }
                }
                return@forEach
            }

            if (!isTagOrBrokenTimestamp(trimmed)) {
                plain.add(trimmed)
            }
        }

        if (timed.isNotEmpty()) {
            // Lines are sorted before the shift. sortedBy is stable, so equal stamps keep file
            // order. Example: 00:01.50 with offset -2000 gives -500, clamped to 0.
            val sorted = timed.sortedBy { it.timeMs }
                .map { it.copy(timeMs = (it.timeMs + offsetMs).coerceAtLeast(0L)) }
            return Lyrics(lines = sorted, offsetMs = 0L, isSynced = true)
        }

        val text = plain.joinToString("\n")
        if (text.isEmpty()) return null
        return Lyrics(
            lines = listOf(LyricLine(timeMs = 0L, text = text)),
            offsetMs = 0L,
            isSynced = false,
        )
    }

    /** 从行首连续读取时间戳，返回时间戳列表与正文起始位置。 */
    private fun parseTimestamps(line: String): Pair<List<Long>, Int> {
        val timestamps = mutableListOf<Long>()
        var cursor = 0
        matchLoop@ while (cursor < line.length) {
            // matchAt anchors at cursor, so only a contiguous run of stamps at the line start is
            // read; a stamp mid-line stays in the text.
            val match = TIMESTAMP.matchAt(line, cursor) ?: break@matchLoop
            timestamps.add(timestampToMillis(match))
            // range.last is inclusive, so the increment steps past the closing bracket. The
            // whitespace skip lets "[00:01] [00:02] text" yield two stamps.
            cursor = match.range.last
            cursor++
            while (cursor < line.length && line[cursor].isWhitespace()) cursor++
        }
        return timestamps to cursor
    }

    private fun timestampToMillis(m: MatchResult): Long {
        val minutes = m.groupValues[1].toLong()
        val seconds = m.groupValues[2].toLong()
        val fracRaw = m.groupValues[3]
        // m.g[3] 为空 / 1..3 位：right-pad 到 3 位再换毫秒
        val millis = when (fracRaw.length) {
            0 -> 0L
            1 -> fracRaw.toLong() * 100L
            2 -> fracRaw.toLong() * 10L
            else -> fracRaw.toLong()
        }
        // Example: [01:02.34] = 60000 + 2000 + 340 = 62340 ms. Seconds are not range-checked, so
        // 99 adds 99000.
        return minutes * 60_000L + seconds * 1_000L + millis
    }

    /**
     * 元数据行，或首个 `[` 与其后第一个 `]` 之间以数字开头（疑似坏时间戳）时应丢弃；
     * 其余（如 `[作词: ...]`）保留为正文。
     */
    private fun isTagOrBrokenTimestamp(line: String): Boolean {
        if (!line.startsWith("[")) return false
        if (METADATA_TAG.containsMatchIn(line)) return true
        val closing = line.indexOf(']')
        // A result of 1 or less covers a missing ']' (-1) and an empty "[]"; such lines are kept
        // as text.
        if (closing <= 1) return false
        val inner = line.substring(1, closing).trim()
        if (inner.isEmpty()) return false
        // 数字开头 = 疑似坏时间戳 → 丢弃；否则保留
        val first = inner[0]
        return first.isDigit()
    }
}
