/*
 * Drives PlaylistRepository over an in-memory database seeded with four tracks, the third of them
 * unplayable. It checks that a playlist holds each track only once, and that playable-only views
 * and counts skip the unplayable track while the full view keeps it. It also checks that the
 * seeded favorites playlist cannot be renamed or deleted, and that toggling a favorite or editing
 * the favorites playlist keeps the track's isFavorite flag in step.
 */
package com.fenberex.kood.music.player.data.repository

import androidx.test.core.app.ApplicationProvider
import com.fenberex.kood.music.player.data.db.KoodDatabase
import com.fenberex.kood.music.player.data.db.TrackEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PlaylistRepositoryTest {
    private lateinit var db: KoodDatabase
    private lateinit var repo: PlaylistRepository
    /**
     * Track ids in insertion order; ids[2] is the unplayable one.
     */
    private val ids = mutableListOf<Long>()

    @Before
    fun setUp() = runBlocking {
        db = KoodDatabase.buildInMemory(ApplicationProvider.getApplicationContext())
        repo = PlaylistRepository(db.playlistDao(), db.trackDao())
        val dao = db.trackDao()
        for ((i, playable) in listOf(true, true, false, true).withIndex()) {
            ids += dao.insertIgnoring(TrackEntity(identityKey = "k$i", uri = "u$i", relPath = "r$i", title = "t$i", isPlayable = playable))
        }
    }

    @After
    fun tearDown() = db.close()

    private suspend fun tracksOf(id: Long) = repo.observePlaylistTracksIncludingMissing(id).first().map { it.id }

    @Test
    fun playlistLifecycle() = runBlocking {
        val id = repo.create("  Mix ")
        // ids[0] is added a second time, yet the playlist holds each track only once.
        repo.addTracksToPlaylist(id, ids + ids[0])
        assertEquals(ids, tracksOf(id))
        // The playable-only view skips the unplayable third track.
        assertEquals(listOf(ids[0], ids[1], ids[3]), repo.observePlaylistTracks(id).first().map { it.id })

        assertTrue(repo.rename(id, "Road"))
        assertEquals("Road", repo.observePlaylist(id).first()!!.name)

        // Moves ids[3] into the slot ids[0] held, shifting the others down one place.
        assertTrue(repo.moveTrackByIds(id, ids[3], ids[0]))
        assertEquals(listOf(ids[3], ids[0], ids[1], ids[2]), tracksOf(id))
        // An id that is not in the playlist makes the move fail.
        assertFalse(repo.moveTrackByIds(id, 999L, ids[0]))

        repo.removeTrack(id, ids[0])
        // The unplayable track survives both the move and the remove.
        assertEquals(listOf(ids[3], ids[1], ids[2]), tracksOf(id))

        val summary = repo.observeSummaries().first().single { it.playlist.id == id }
        // Of the three entries left, only the two playable ones are counted.
        assertEquals(2, summary.trackCount)

        assertTrue(repo.delete(id))
        assertNull(repo.observePlaylist(id).first())
    }

    @Test
    fun favoritesAreSeededAndProtected() = runBlocking {
        // A fresh database already holds exactly one playlist, the favorites.
        val favorites = repo.observePlaylists().first().single()
        assertTrue(favorites.isFavorites)
        assertEquals("我喜欢", favorites.name)
        assertEquals(favorites.id, repo.favoritesPlaylistId())
        assertFalse(repo.rename(favorites.id, "x"))
        assertFalse(repo.delete(favorites.id))
    }

    @Test
    fun toggleFavoriteKeepsPlaylistInSync() = runBlocking {
        val fav = repo.favoritesPlaylistId()
        repo.addTracksToPlaylist(fav, listOf(ids[2]))
        // Adding a track to the favorites playlist also sets isFavorite on it, even when the track
        // is unplayable.
        assertTrue(db.trackDao().getById(ids[2])!!.isFavorite)

        // toggleFavorite returns the new state, and a newly favorited track goes to the end of the
        // favorites list.
        assertTrue(repo.toggleFavorite(ids[0]))
        assertEquals(listOf(ids[2], ids[0]), tracksOf(fav))
        // The second toggle turns the flag off and takes the track out of the playlist.
        assertFalse(repo.toggleFavorite(ids[0]))
        assertFalse(db.trackDao().getById(ids[0])!!.isFavorite)
        // Unfavoriting one track leaves the unplayable favorite in place.
        assertEquals(listOf(ids[2]), tracksOf(fav))

        // An unknown track touches nothing.
        assertFalse(repo.toggleFavorite(999L))
        assertEquals(listOf(ids[2]), tracksOf(fav))

        repo.removeTrack(fav, ids[2])
        // Removing a track from the favorites playlist clears its flag as well.
        assertFalse(db.trackDao().getById(ids[2])!!.isFavorite)
    }
}
