/*
 * Builds a one-track library over a temporary folder exposed as a documents tree, holding a short
 * FLAC whose LYRICS tag has one synced line. Lyrics are loaded through the app container's
 * LyricsRepository. A sibling .lrc file is preferred over the tag, the stored offset is reported
 * and can be adjusted, and a file with neither source gives null.
 */
package com.fenberex.kood.music.player.data.lyrics

import android.provider.DocumentsContract
import androidx.test.core.app.ApplicationProvider
import com.fenberex.kood.music.player.KoodMusicApplication
import com.fenberex.kood.music.player.data.db.TrackEntity
import java.io.File
import kood.stubs.LocalFolderDocumentsProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Lyrics of a track in the music folder, read through the app's LyricsRepository. */
@RunWith(RobolectricTestRunner::class)
class LyricsRepositoryTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * The application's own container, so the repository and database are the ones the app builds.
     */
    private val container = ApplicationProvider.getApplicationContext<KoodMusicApplication>().container
    private lateinit var track: TrackEntity

    @Before
    fun setUp() = runBlocking {
        // Serves folder.root under the given authority and returns the tree Uri that document Uris
        // are built from.
        val tree = LocalFolderDocumentsProvider.register("kood.test.lyrics", folder.root)
        val flac = File(folder.root, "song.flac")
        // 0.2 s of silent mono 8 kHz audio with one timed lyric line in the LYRICS tag; check
        // fails setup if ffmpeg exits with an error.
        val ffmpeg = ProcessBuilder(
            "ffmpeg", "-v", "error", "-f", "lavfi", "-i", "anullsrc=r=8000:cl=mono", "-t", "0.2",
            "-metadata", "LYRICS=[00:03.00]embedded line", flac.path,
        ).inheritIO().start()
        check(ffmpeg.waitFor() == 0)
        val uri = DocumentsContract.buildDocumentUriUsingTree(tree, "root/song.flac").toString()
        // An offset of 300 ms is what a load reports unless it is adjusted.
        val entity = TrackEntity(identityKey = "lyrics", uri = uri, relPath = "song.flac", title = "Song", lyricOffsetMs = 300L)
        // insertIgnoring returns the new row id, and the copy adopts it so later calls refer to
        // the stored row.
        track = entity.copy(id = container.database.trackDao().insertIgnoring(entity))
    }

    @Test
    fun aSiblingLrcWinsOverTheEmbeddedLyrics() = runBlocking {
        // Two time tags on one line give two lines with the same text, and the [ti:] tag yields no
        // line.
        File(folder.root, "song.lrc").writeText("[ti:Song]\n[00:01.50][00:04.00]sibling line\n")
        val lyrics = container.lyricsRepository.load(track)!!
        assertEquals(listOf(LyricLine(1_500L, "sibling line"), LyricLine(4_000L, "sibling line")), lyrics.lines)
        assertEquals(300L, lyrics.offsetMs)
    }

    @Test
    fun embeddedLyricsWithoutASiblingFollowTheAdjustedOffset() = runBlocking {
        container.lyricsRepository.adjustOffset(track.id, -500L)
        val lyrics = container.lyricsRepository.load(track)!!
        assertEquals(listOf(LyricLine(3_000L, "embedded line")), lyrics.lines)
        assertEquals(true, lyrics.isSynced)
        // 300 - 500 = -200: adjustOffset adds to the stored offset, and load reports the new value
        // even though the passed track still holds 300.
        assertEquals(-200L, lyrics.offsetMs)
    }

    @Test
    fun aFileWithoutLyricsHasNone() = runBlocking {
        val plain = File(folder.root, "plain.flac")
        // -map_metadata -1 copies the audio without any tags, so plain.flac has no LYRICS tag.
        val ffmpeg = ProcessBuilder("ffmpeg", "-v", "error", "-y", "-i", File(folder.root, "song.flac").path, "-map_metadata", "-1", plain.path)
            .inheritIO().start()
        check(ffmpeg.waitFor() == 0)
        // Swapping the name in the document Uri points at plain.flac, which has no plain.lrc
        // beside it.
        val uri = track.uri.replace("song.flac", "plain.flac")
        assertNull(container.lyricsRepository.load(track.copy(uri = uri, relPath = "plain.flac")))
    }
}
