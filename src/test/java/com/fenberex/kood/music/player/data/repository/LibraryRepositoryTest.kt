/*
 * Fills an in-memory database through LibraryRepository.upsertAll and checks the song, album and
 * artist views built from it, plus rescans keyed by identityKey. The track helper builds rows
 * whose uri and relPath both come from the key, so relPath lookups use that same string.
 */
package com.fenberex.kood.music.player.data.repository

import androidx.test.core.app.ApplicationProvider
import com.fenberex.kood.music.player.data.db.KoodDatabase
import com.fenberex.kood.music.player.data.db.TrackEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LibraryRepositoryTest {
    private lateinit var db: KoodDatabase
    private lateinit var repo: LibraryRepository

    @Before
    fun setUp() {
        db = KoodDatabase.buildInMemory(ApplicationProvider.getApplicationContext())
        repo = LibraryRepository(db.trackDao())
    }

    @After
    fun tearDown() = db.close()

    /**
     * Every row gets format flac, which is what getLossless below looks for.
     */
    private fun track(key: String, title: String, artist: String?, album: String?, albumArtist: String? = null, trackNo: Int? = null, missing: Boolean = false) =
        TrackEntity(identityKey = key, uri = "content://$key", relPath = key, title = title, artist = artist, album = album,
            albumArtist = albumArtist, trackNo = trackNo, isMissing = missing, format = "flac")

    @Test
    fun songsAlbumsAndArtists() = runBlocking {
        repo.upsertAll(
            listOf(
                track("a", "晴天", "周杰伦", "精选", trackNo = 2),
                track("b", "Hello", "Adele", "精选", albumArtist = "Adele", trackNo = 1),
                track("c", "稻香", "周杰伦", "精选", trackNo = 1),
                track("d", "红豆", "王菲", null),
                track("e", "Gone", "Adele", "25", missing = true),
            )
        )
        // Missing files are not listed; numbered tracks come first.
        assertEquals(listOf("Hello", "稻香", "晴天", "红豆"), repo.observeSongs().first().map { it.title })
        // all() also skips the missing row: five rows were inserted and four come back.
        assertEquals(4, repo.all().size)

        // "精选" splits by album artist; the untagged tracks join their most common artist.
        val albums = repo.observeAlbums().first()
        // The missing track's album "25" does not appear, and the null album is listed under
        // UNKNOWN_ALBUM.
        assertEquals(
            listOf("精选" to "Adele", "精选" to "周杰伦", UNKNOWN_ALBUM to "王菲"),
            albums.map { it.name to it.albumArtist },
        )
        // Within an album, tracks follow trackNo: 稻香 is 1 and 晴天 is 2.
        assertEquals(listOf("稻香", "晴天"), albums[1].tracks.map { it.title })

        // Artists sort by pinyin: Adele, wang fei, zhou jie lun.
        val artists = repo.observeArtists().first()
        assertEquals(listOf("Adele", "王菲", "周杰伦"), artists.map { it.name })
        // Both tracks credited to 周杰伦 count towards that artist.
        assertEquals(2, artists[2].trackCount)
    }

    @Test
    fun rescanKeepsUserStateAndRejectsBlankKeys() = runBlocking {
        repo.upsertAll(listOf(track("a", "Old", "X", "Y")))
        val id = repo.all().single().id
        // The favorite flag is set directly on the row to check that a rescan keeps it.
        db.trackDao().updateTrackFavorite(id, true)
        repo.upsertAll(listOf(track("a", "New", "X", "Y")))
        val row = repo.all().single()
        // The same identityKey updates the existing row in place: the id stays and the title
        // changes.
        assertEquals(id to "New", row.id to row.title)
        assertEquals(true, row.isFavorite)
        assertEquals(listOf(id), repo.idsByRelPath("a"))
        // getLossless matches on format, and the single flac row is found.
        assertEquals(1, db.trackDao().getLossless(listOf("flac")).size)

        // A blank identityKey is refused with exactly IllegalArgumentException.
        val error = runCatching { repo.upsertAll(listOf(track("", "Z", null, null))) }.exceptionOrNull()
        assertEquals(IllegalArgumentException::class, error!!::class)
        // deleteByRelPath returns how many rows it removed.
        assertEquals(1, repo.deleteByRelPath("a"))
    }
}
