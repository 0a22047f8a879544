/*
 * Runs LibraryScanner over a real folder served through a registered documents provider and checks
 * the track rows it writes to an in-memory database. setUp lays out a FLAC whose tags and PNG
 * cover go in through the native tag bridge, a WAV split by a CUE sheet, a plain WAV with
 * cover.jpg beside it, a one-second WAV and a hidden one. scan() collects the whole progress flow,
 * which ends in Done or Error. row() reads a track back by identity key: the path under the tree,
 * plus "#" and the start in milliseconds for a CUE track. The rescan test builds on the rows its
 * own first scan wrote.
 */
package com.fenberex.kood.music.player.data.scan

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.fenberex.kood.music.player.data.db.KoodDatabase
import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.data.documents.SafDocumentAccess
import com.fenberex.kood.music.player.data.documents.SafDocumentTree
import com.fenberex.kood.music.player.data.tag.TagLibBridge
import com.fenberex.kood.music.player.data.tag.TagReader
import com.fenberex.kood.music.player.ui.LibraryUiTest.Companion.writeWav
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import javax.imageio.ImageIO
import kood.stubs.LocalFolderDocumentsProvider
import kood.stubs.ShadowFfprobeRetriever
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// A bare Application: the scan needs none of the app's start-up.
@Config(application = Application::class, shadows = [ShadowFfprobeRetriever::class])
class LibraryScannerTest {
    @get:Rule val temp = TemporaryFolder()

    private lateinit var db: KoodDatabase
    private lateinit var music: File
    private lateinit var covers: CoverCache
    private lateinit var scanner: LibraryScanner
    private lateinit var treeUri: Uri
    /**
     * The same PNG bytes serve as the embedded cover and, one byte shorter, as cover.jpg.
     */
    private val cover = png()

    @Before
    fun setUp() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        db = KoodDatabase.buildInMemory(context)
        music = temp.newFolder("music")
        covers = CoverCache(temp.newFolder("covers"))
        // Returns the tree URI of the music folder that every scan walks.
        treeUri = LocalFolderDocumentsProvider.register("kood.test.documents", music)
        val access = SafDocumentAccess(context.contentResolver)
        // With the threshold at 2 seconds, short.wav (1 s) is dropped while plain.wav (4 s) is
        // kept.
        scanner = LibraryScanner(
            tree = SafDocumentTree(context.contentResolver),
            access = access,
            tagReader = TagReader(access, Json { ignoreUnknownKeys = true }),
            audioProbe = AudioProbe(context),
            coverCache = covers,
            trackDao = db.trackDao(),
            excludeShortSeconds = { 2 },
        )

        // Tags and a PNG cover go into the FLAC through the native tag library.
        File(music, "tagged.flac").writeBytes(flac(seconds = 3))
        val coverFile = temp.newFile("cover.png").apply { writeBytes(cover) }
        val tags = """{"title":"晴天","artist":"周杰伦","album":"叶惠美","year":2003,"trackNo":3}"""
        // The bridge returning an empty string counts as success.
        assertEquals("", TagLibBridge.writeTagsPath(File(music, "tagged.flac").path, tags, coverFile.path, false))

        File(music, "Album").mkdir()
        writeWav(File(music, "Album/album.wav"), seconds = 20)
        // INDEX is minutes:seconds:frames, so Outro starts at 12 s; out of the 20-second WAV that
        // leaves 12 000 ms for Intro and 8 000 ms for Outro.
        File(music, "Album/album.cue").writeText(
            "PERFORMER \"Band\"\nTITLE \"Live\"\nFILE \"album.wav\" WAVE\n" +
                "  TRACK 01 AUDIO\n    TITLE \"Intro\"\n    INDEX 01 00:00:00\n" +
                "  TRACK 02 AUDIO\n    TITLE \"Outro\"\n    PERFORMER \"Guest\"\n    INDEX 01 00:12:00\n",
        )
        File(music, "Loose").mkdir()
        writeWav(File(music, "Loose/plain.wav"), seconds = 4)
        // The one-byte cut lets the test tell this cover from the embedded one by length alone.
        File(music, "Loose/cover.jpg").writeBytes(cover.copyOf(cover.size - 1))
        writeWav(File(music, "Loose/short.wav"), seconds = 1)
        writeWav(File(music, "Loose/.hidden.wav"), seconds = 4)
    }

    @After
    fun tearDown() = db.close()

    private fun scan(): List<ScanProgress> = runBlocking { scanner.scan(treeUri).toList() }

    private fun row(key: String): TrackEntity? = runBlocking { db.trackDao().findByIdentity(key) }

    @Test
    fun scanWritesTaggedCueSplitAndPlainTracks() {
        val progress = scan()
        // Four audio files: the hidden one is not counted; the short one is read, then dropped.
        assertEquals(ScanProgress.Scanning(0, 4), progress.first())
        assertEquals(ScanProgress.Scanning(4, 4), progress[progress.size - 2])
        // The four inserted rows are tagged.flac, the two CUE tracks and plain.wav.
        assertEquals(ScanProgress.Done(inserted = 4, updated = 0, unplayable = 0), progress.last())
        assertEquals(4, runBlocking { db.trackDao().getAll() }.size)

        val tagged = row("tagged.flac")!!
        assertEquals(listOf("晴天", "周杰伦", "叶惠美"), listOf(tagged.title, tagged.artist, tagged.album))
        assertEquals(listOf(2003, 3), listOf(tagged.year, tagged.trackNo))
        // 3 s at 44 100 Hz puts 132 300 samples in STREAMINFO, which read back as 3 000 ms.
        assertEquals(3000L, tagged.durationMs)
        assertEquals(listOf(44100, 2, 16), listOf(tagged.sampleRate, tagged.channels, tagged.bitDepth))
        assertEquals(TrackEntity.SOURCE_FILE, tagged.sourceType)
        // The embedded cover is stored by content and has no document of its own.
        assertArrayEquals(cover, covers.file(tagged.artHash!!).readBytes())
        assertNull(tagged.artUri)

        val intro = row("Album/album.wav#0")!!
        val outro = row("Album/album.wav#12000")!!
        assertEquals(listOf("Intro", "Band", "Live"), listOf(intro.title, intro.artist, intro.album))
        assertEquals(listOf("Outro", "Guest", 2), listOf(outro.title, outro.artist, outro.trackNo))
        assertEquals(listOf(12_000L, 8_000L), listOf(intro.durationMs, outro.durationMs))
        assertEquals(TrackEntity.SOURCE_CUE_VIRTUAL, outro.sourceType)
        assertTrue(outro.cueFile!!.endsWith("album.cue"))
        // Intro ends where Outro starts, and the last track of the sheet has no end.
        assertEquals(listOf(12_000L, null), listOf(intro.cueEndMs, outro.cueEndMs))

        // No tags: the title comes from the file name and the cover from cover.jpg beside it.
        val plain = row("Loose/plain.wav")!!
        assertEquals("plain", plain.title)
        assertEquals(File(music, "Loose/plain.wav").length(), plain.sizeBytes)
        assertEquals(File(music, "Loose/plain.wav").lastModified(), plain.modifiedAt)
        assertTrue(plain.artUri!!.endsWith("cover.jpg"))
        // The stored length, one less than the PNG, shows plain.wav took its art from cover.jpg.
        assertEquals(cover.size - 1L, covers.file(plain.artHash!!).length())
        assertNull(row("Loose/short.wav"))
        assertNull(row("Loose/.hidden.wav"))
    }

    @Test
    fun rescanSkipsUnchangedFilesAndFollowsChangesDeletionsAndReturns() {
        scan()
        val taggedId = row("tagged.flac")!!.id
        // Only the tracks split by a CUE sheet are read again.
        assertEquals(ScanProgress.Done(inserted = 0, updated = 2, unplayable = 0), scan().last())

        // Rewriting the file at 5 s changes its size and modification time, so plain.wav is read
        // again.
        writeWav(File(music, "Loose/plain.wav"), seconds = 5)
        val moved = File(temp.root, "tagged.flac")
        // Moving the FLAC out of the tree makes the next scan miss it.
        File(music, "tagged.flac").renameTo(moved)
        // The 3 counts plain.wav plus the two CUE tracks; the missing FLAC's row stays and is only
        // flagged.
        assertEquals(ScanProgress.Done(inserted = 0, updated = 3, unplayable = 0), scan().last())
        assertEquals(5_000L, row("Loose/plain.wav")!!.durationMs)
        assertTrue(row("tagged.flac")!!.isMissing)

        moved.renameTo(File(music, "tagged.flac"))
        scan()
        val back = row("tagged.flac")!!
        assertFalse(back.isMissing)
        // The returning file is matched to its old row, which keeps its id and loses the missing
        // flag.
        assertEquals(taggedId, back.id)
    }

    @Test
    fun unreadableAudioIsStoredUnplayableAndAFailedRootListingIsAnError() {
        // 64 bytes of filler under an .mp3 name give the probe nothing it can read.
        File(music, "Loose/broken.mp3").writeBytes(ByteArray(64) { 7 })
        // The broken file is stored too: the usual 4 rows plus 1, counted as unplayable.
        assertEquals(ScanProgress.Done(inserted = 5, updated = 0, unplayable = 1), scan().last())
        val broken = row("Loose/broken.mp3")!!
        assertFalse(broken.isPlayable)
        assertTrue(broken.lastError!!.startsWith("无法读取音频信息"))

        // With the tree root gone the listing fails, and the flow emits one Error and nothing
        // else.
        music.deleteRecursively()
        assertTrue(scan().single() is ScanProgress.Error)
        // Nothing was listed, so nothing is marked missing.
        assertFalse(row("tagged.flac")!!.isMissing)
    }


    // fLaC with a lone STREAMINFO block: 44.1 kHz, stereo, 16 bits.
    private fun flac(seconds: Int): ByteArray {
        // The total sample count for STREAMINFO: 132 300 for 3 s.
        val samples = 44_100L * seconds
        // 4 bytes of marker, a 4-byte block header, then the 34-byte STREAMINFO block.
        return ByteBuffer.allocate(4 + 4 + 34).apply {
            // The header's top bit marks the last metadata block, and its low 24 bits give the
            // 34-byte length.
            put("fLaC".toByteArray()).putInt((0x80 shl 24) or 34)
            // Minimum and maximum block size, then the 24-bit minimum and maximum frame sizes left
            // at zero.
            putShort(4096).putShort(4096).put(ByteArray(6))
            // Packs a 20-bit sample rate, channels minus one (1 gives stereo), bits per sample
            // minus one (15 gives 16) and a 36-bit sample count into one 64-bit field.
            putLong((44_100L shl 44) or (1L shl 41) or (15L shl 36) or samples)
            // The MD5 signature of the audio, left zeroed.
            put(ByteArray(16))
        }.array()
    }

    /**
     * Encodes a 4×4 single-colour image as PNG bytes through ImageIO.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also { out ->
        val image = BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 4) for (y in 0 until 4) image.setRGB(x, y, 0x2E7D32)
        ImageIO.write(image, "png", out)
    }.toByteArray()
}
