package com.fenberex.kood.music.player.data.cue

/**
 * Rewrites TRACK-level TITLE / PERFORMER in a .cue file, keyed by the track's
 * CUE start time. Pure: no I/O — the caller persists the returned bytes.
 *
 * Edits are line-based so untouched lines stay as they were and the file's
 * original encoding and line endings are preserved. Only TRACK-level fields
 * are written.
 */
object CueTagWriter {

    /**
     * Returns new file bytes with the matched track's TITLE / PERFORMER set from
     * [edit], or null when the CUE text can't be read or no TRACK starts at
     * [cueStartMs]. A null field in [edit] leaves that tag untouched; an empty or
     * whitespace-only value deletes the tag line.
     */
    fun rewrite(bytes: ByteArray, cueStartMs: Long, edit: CueTrackEdit): ByteArray? {
        val decoded = CueParser.decodeText(bytes) ?: return null
        val lines = splitLines(decoded.text)
        val trackIndex = findTrackIndex(lines, cueStartMs) ?: return null

        val newline = dominantNewline(lines)

        // Title lands under the TRACK line; performer lands under TITLE (or after the
        // TRACK line when no TITLE exists yet — TITLE is written before PERFORMER
        // even when both are new, so they never create out of order).
        edit.title?.let { applyLine(lines, trackIndex, keyword = "TITLE", value = it, newline) }
        edit.artist?.let { applyLine(lines, trackIndex, keyword = "PERFORMER", value = it, newline) }

        // Each line carries its own ending, so untouched lines rejoin byte for byte.
        val out = lines.joinToString(separator = "") { it.content + it.ending }
        return decoded.encoding.encode(out)
    }

    private data class Line(val content: String, var ending: String)

    private fun splitLines(text: String): MutableList<Line> {
        val lines = ArrayList<Line>()
        var start = 0
        var index = 0
        while (index < text.length) {
            if (text[index] == '\n') {
                // The index > start check keeps a CR from an earlier line out of play; a lone CR
                // without a following LF stays inside the content.
                val carriage = index > start && text[index - 1] == '\r'
                val endMark = if (carriage) index - 1 else index
                lines.add(Line(text.substring(start, endMark), if (carriage) "\r\n" else "\n"))
                start = index + 1
            }
            index++
        }
        /**
         * A final line without a terminator gets an empty ending, and a file that ends in a
         * newline adds no trailing empty line.
         */
        if (start < text.length) lines.add(Line(text.substring(start), ""))
        return lines
    }

    /**
     * A single CRLF anywhere makes every inserted line use CRLF.
     */
    private fun dominantNewline(lines: List<Line>): String =
        if (lines.any { it.ending == "\r\n" }) "\r\n" else "\n"

    /** The CUE keyword (TRACK, INDEX, ...) leading a line, upper-cased, or "". */
    private fun keywordOf(content: String): String {
        val trimmed = content.trim()
        if (trimmed.isEmpty()) return ""
        val end = trimmed.indexOfFirst { it.isWhitespace() }
        return (if (end < 0) trimmed else trimmed.substring(0, end)).uppercase()
    }

    /** Leading whitespace of a line, so inserted tags match the file's indent style. */
    private fun leadingWhitespace(content: String): String {
        val firstNonSpace = content.indexOfFirst { !it.isWhitespace() }
        // Returns "" for both an unindented line (0) and an all-whitespace or empty line (-1).
        return if (firstNonSpace <= 0) "" else content.substring(0, firstNonSpace)
    }

    /**
     * The TRACK line whose INDEX 01 equals [cueStartMs]; null when no TRACK does.
     */
    private fun findTrackIndex(lines: List<Line>, cueStartMs: Long): Int? {
        var pendingTrack: Int? = null
        for ((i, line) in lines.withIndex()) {
            when (keywordOf(line.content)) {
                "TRACK" -> pendingTrack = i
                "INDEX" -> {
                    // An INDEX before any TRACK (file-level) is skipped.
                    val track = pendingTrack ?: continue
                    // The first TRACK whose INDEX 01 matches wins; later matches are never
                    // checked.
                    if (isIndexOne(line.content, cueStartMs)) return track
                    // Other INDEX numbers keep waiting under the same TRACK.
                }
            }
        }
        return null
    }

    private fun isIndexOne(content: String, cueStartMs: Long): Boolean {
        val parts = content.trim().split(whitespace).filter { it.isNotEmpty() }
        // "01" is compared as text, so "1" or "001" never match.
        if (parts.size < 3 || parts[0].uppercase() != "INDEX" || parts[1] != "01") return false
        return parseCueTime(parts[2]) == cueStartMs
    }

    /** MM:SS:FF → milliseconds, null on malformed input. */
    private fun parseCueTime(value: String): Long? {
        val pieces = value.split(':')
        if (pieces.size != 3) return null
        val minutes = pieces[0].toIntOrNull() ?: return null
        val seconds = pieces[1].toIntOrNull() ?: return null
        val frames = pieces[2].toIntOrNull() ?: return null
        // Minutes have no upper bound; the 60L literal widens to Long, so large values can't
        // overflow Int.
        if (minutes < 0 || seconds !in 0..59 || frames !in 0..74) return null
        // CUE frames run 75 per second; multiplying before dividing keeps precision, so 01:02:37
        // gives 62000 + 37000/75 = 62493 ms, truncated from 62493.33.
        return (minutes * 60L + seconds) * 1000L + frames.toLong() * 1000L / 75L
    }

    /** Exclusive end of the TRACK block starting at [trackIndex]: the next TRACK line, or EOF. */
    private fun blockEnd(lines: List<Line>, trackIndex: Int): Int {
        var i = trackIndex + 1
        while (i < lines.size) {
            if (keywordOf(lines[i].content) == "TRACK") return i
            i++
        }
        return lines.size
    }

    /**
     * Sets ([value] non-blank) or removes (blank) a TRACK-level `KEYWORD "value"`
     * line within the track block starting at [trackIndex].
     */
    private fun applyLine(lines: MutableList<Line>, trackIndex: Int, keyword: String, value: String, newline: String) {
        // A CR/LF inside the value collapses to a space and the result trims,
        // so an embedded newline can't break out of the quoted field.
        val cleaned = value.replace('\r', ' ').replace('\n', ' ').trim()
        val end = blockEnd(lines, trackIndex)

        // Only the first matching line in the block is replaced or removed; later duplicates stay.
        val existing = ((trackIndex + 1) until end).firstOrNull { keywordOf(lines[it].content) == keyword }

        if (cleaned.isEmpty()) {
            // Removal shifts later indices, which is why each call recomputes the block end.
            if (existing != null) lines.removeAt(existing)
            return
        }

        if (existing != null) {
            val indent = leadingWhitespace(lines[existing].content)
            lines[existing] = Line("$indent$keyword \"$cleaned\"", lines[existing].ending)
            return
        }

        // PERFORMER prefers to land under an existing TITLE; otherwise both go
        // directly under the TRACK line.
        val insertAfter = if (keyword == "PERFORMER") {
            ((trackIndex + 1) until end).firstOrNull { keywordOf(lines[it].content) == "TITLE" } ?: trackIndex
        } else {
            trackIndex
        }
        // The anchor may have been the last line of the file with no terminator;
        // adopt the dominant newline so the inserted line doesn't fuse onto it.
        if (lines[insertAfter].ending.isEmpty()) {
            lines[insertAfter] = Line(lines[insertAfter].content, newline)
        }
        // New tags copy the TRACK line's indent, not a sibling line's.
        val indent = leadingWhitespace(lines[trackIndex].content)
        lines.add(insertAfter + 1, Line("$indent$keyword \"$cleaned\"", newline))
    }

    /** Splits an INDEX line into its whitespace-separated parts. */
    private val whitespace = "\\s+".toRegex()
}
