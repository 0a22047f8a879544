package com.fenberex.kood.music.player.data.lyrics

/** Active line = last line whose (time + user offset) <= position; -1 if none. */
object LyricsTiming {
    fun activeLineIndex(lines: List<LyricLine>, positionMs: Long, userOffsetMs: Long): Int {
        for (i in lines.indices.reversed()) {
            // Positive offsets delay lines: timeMs 1000 with offset 500 activates at 1500.
            if (lines[i].timeMs + userOffsetMs <= positionMs) return i
        }
        return -1
    }
}
