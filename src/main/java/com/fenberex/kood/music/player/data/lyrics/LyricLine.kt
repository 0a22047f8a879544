/*
 * One lyric line: its start time in milliseconds and its text.
 */
package com.fenberex.kood.music.player.data.lyrics

data class LyricLine(val timeMs: Long, val text: String)
