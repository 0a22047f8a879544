/*
 * Plain JUnit tests, with no Android runtime, for three scan rules. They cover which CUE sheet
 * belongs to an audio file (cueMatch returns the sheet's index or null), when
 * IncrementalScanPolicy reads a known file again, and how CoverCache names covers by content and
 * clears leftovers from its folder.
 */
package com.fenberex.kood.music.player.data.scan

import com.fenberex.kood.music.player.data.db.TrackEntity
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ScanRulesTest {
    @get:Rule val temp = TemporaryFolder()

    @Test
    fun cueMatchPrefersBaseNameThenFileEntryThenTheOnlyPair() {
        val sheets = listOf(CueCandidate("Other.cue", "disc.flac"), CueCandidate("DISC.CUE", null))
        // The same base name wins over a FILE entry that names the audio.
        assertEquals(1, cueMatch("disc.flac", sheets, audioFileCount = 2))
        // A FILE entry matches regardless of case, even with two audio files in the folder.
        assertEquals(0, cueMatch("Disc.FLAC", listOf(CueCandidate("a.cue", "disc.flac")), audioFileCount = 2))
        // A lone sheet beside a lone audio file matches whatever its FILE says.
        assertEquals(0, cueMatch("rip.wav", listOf(CueCandidate("a.cue", "rip.flac")), audioFileCount = 1))
        // With two audio files present, a sheet whose FILE names neither of them matches nothing.
        assertNull(cueMatch("rip.wav", listOf(CueCandidate("a.cue", "rip.flac")), audioFileCount = 2))
        // Two sheets beside one audio file are not a lone pair, so neither is picked.
        assertNull(cueMatch("rip.wav", listOf(CueCandidate("a.cue", null), CueCandidate("b.cue", null)), audioFileCount = 1))
    }

    @Test
    fun reparseWhenThresholdCoverOrEarlierFailureSaysSo() {
        val stored = TrackEntity(identityKey = "a.wav", uri = "content://a", relPath = "a.wav", title = "a",
            durationMs = 1_500L, sizeBytes = 10L, modifiedAt = 20L)
        // Size 10 and modification time 20 equal the stored row's, so only the other arguments
        // decide the result.
        fun reparse(track: TrackEntity, threshold: Int = 0, cue: Boolean = false, coverMissing: Boolean = false) =
            IncrementalScanPolicy.shouldReparse(track, 10L, 20L, cue, threshold, coverMissing)
        assertFalse(reparse(stored))
        assertFalse(reparse(stored, threshold = 1))
        // The threshold is in seconds, set against a 1 500 ms track: 1 s keeps it, while 2 s puts
        // it under the threshold and forces a read.
        assertTrue(reparse(stored, threshold = 2))
        assertTrue(reparse(stored, coverMissing = true))
        assertTrue(reparse(stored, cue = true))
        // A row stored as unplayable is read again even when the file is unchanged.
        assertTrue(reparse(stored.copy(isPlayable = false)))
        // A modification time of 21 against the stored 20 forces a read.
        assertTrue(IncrementalScanPolicy.shouldReparse(stored, 10L, 21L, false, 0, false))
    }

    @Test
    fun coverCacheStoresByContentAndPrunesOnlyLeftovers() = runBlocking {
        val dir = temp.newFolder("covers")
        val cache = CoverCache(dir)
        val hash = cache.put(byteArrayOf(1, 2, 3))
        // The same bytes give back the same hash, and different bytes give a different one.
        assertEquals(hash, cache.put(byteArrayOf(1, 2, 3)))
        assertTrue(hash != cache.put(byteArrayOf(3, 2, 1)))
        assertEquals(listOf<Byte>(1, 2, 3), cache.file(hash).readBytes().toList())
        assertFalse(cache.file("0".repeat(64)).exists())

        // An unfinished .tmp write at the top of the folder is removed, while files under the coil
        // subfolder are left alone.
        val leftover = File(dir, "put-1.tmp").apply { writeText("half") }
        val coil = File(dir, "coil/entry.tmp").apply { parentFile!!.mkdirs(); writeText("coil") }
        cache.prune()
        assertFalse(leftover.exists())
        assertTrue(coil.exists())
        // Two files remain: the two distinct covers put above.
        assertEquals(2, dir.listFiles()!!.count { it.isFile })
    }
}
