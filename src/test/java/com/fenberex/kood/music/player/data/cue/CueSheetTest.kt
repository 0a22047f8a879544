/*
 * Parses one CUE sheet with a single FILE line and three tracks. It checks the sheet fields, track
 * start times and ranges, and the rejection of sheets with several files or bad times. It also
 * checks text encoding detection, and that CueTagWriter edits change only the targeted track's
 * lines while keeping the rest byte for byte.
 */
package com.fenberex.kood.music.player.data.cue

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CueSheetTest {
    private val sheet = """
        PERFORMER "群星"
        TITLE "合辑"
        FILE "album.wav" WAVE
          TRACK 01 AUDIO
            TITLE "第一首"
            INDEX 01 00:00:00
          TRACK 02 AUDIO
            TITLE "Second"
            PERFORMER "B"
            INDEX 00 01:00:00
            INDEX 01 01:02:37
          TRACK 03 AUDIO
            INDEX 01 09:00:00
    """.trimIndent()

    @Test
    fun parsesSheetAndTrackRanges() {
        val result = CueParser.parse(sheet, totalDurationMs = 300_000) as CueParseResult.Success
        assertEquals("album.wav", result.file)
        assertEquals("合辑", result.album)
        assertEquals("群星", result.albumArtist)
        // Starts come from INDEX 01 and ignore INDEX 00: 01:02:37 is 62 s plus 37 of 75 frames,
        // which is 62_493 ms, and 09:00:00 is 540_000 ms.
        assertEquals(listOf(0L, 62_493L, 540_000L), result.tracks.map { it.startMs })
        assertEquals("B", result.tracks[1].performer)

        // The track that starts after the end is dropped; the last one runs to the end.
        val ranges = cueTrackRanges(result.tracks, totalDurationMs = 300_000)
        // Only two ranges remain, and track 1 ends at 62_493, where track 2 begins.
        assertEquals(listOf(62_493L, null), ranges.map { it.endMs })
    }

    @Test
    fun rejectsSheetsItCannotUse() {
        // A second FILE line makes the sheet unsupported rather than invalid.
        assertTrue(CueParser.parse("$sheet\nFILE \"b.wav\" WAVE", 0) is CueParseResult.Unsupported)
        // Tracks with no FILE line at all are invalid.
        assertTrue(CueParser.parse("TRACK 01 AUDIO\nINDEX 01 00:00:00", 0) is CueParseResult.Invalid)
        // 61 seconds is out of range in an mm:ss:ff time.
        assertTrue(CueParser.parse("FILE a.wav WAVE\nTRACK 01 AUDIO\nINDEX 01 00:61:00", 0) is CueParseResult.Invalid)
    }

    @Test
    fun decodesGb18030AndBomlessUtf16() {
        // parse also accepts raw bytes and decodes GB18030 text without being told the charset.
        val gbk = CueParser.parse(sheet.toByteArray(charset("GB18030")), 0) as CueParseResult.Success
        assertEquals("第一首", gbk.tracks[0].title)
        // UTF-16LE without a byte order mark is still detected.
        val utf16 = CueParser.decodeText(sheet.toByteArray(Charsets.UTF_16LE))
        assertEquals(CueEncoding.UTF16_LE, utf16.encoding)
        assertEquals(sheet, utf16.text)
    }

    @Test
    fun rewriteChangesOnlyTheTrackAndKeepsTheRest() {
        val crlf = sheet.replace("\n", "\r\n")
        // The track is found by its start time; an empty artist removes the PERFORMER line rather
        // than writing an empty one.
        val out = CueTagWriter.rewrite(crlf.toByteArray(), 62_493L, CueTrackEdit(title = "新", artist = ""))!!
        // The expected bytes keep CRLF endings everywhere and lose only the PERFORMER line.
        val expected = crlf.replace("TITLE \"Second\"", "TITLE \"新\"").replace("    PERFORMER \"B\"\r\n", "")
        assertArrayEquals(expected.toByteArray(), out)
        // A new PERFORMER goes under the track's TITLE, the GB18030 file stays GB18030.
        val gb = CueTagWriter.rewrite(sheet.toByteArray(charset("GB18030")), 0L, CueTrackEdit(artist = "甲"))!!
        assertTrue(String(gb, charset("GB18030")).contains("TITLE \"第一首\"\n  PERFORMER \"甲\"\n"))
        // No track starts at 1 ms, so there is nothing to rewrite and the result is null.
        assertNull(CueTagWriter.rewrite(sheet.toByteArray(), 1L, CueTrackEdit(title = "x")))
    }

    @Test
    fun rewriteKeepsByteOrderMarks() {
        for (encoding in listOf(CueEncoding.UTF8_BOM, CueEncoding.UTF16_LE, CueEncoding.UTF16_BE)) {
            val bytes = encoding.encode(sheet)
            // Setting a title to its current value must give back identical bytes, byte order mark
            // included.
            val out = CueTagWriter.rewrite(bytes, 0L, CueTrackEdit(title = "第一首"))!!
            assertArrayEquals(encoding.name, bytes, out)
        }
    }
}
