/*
 * Drives the detail screens through the real app on the LibraryUiTest library. It checks that
 * album, artist and playlist pages start the right queue, that the shuffle buttons queue the same
 * tracks in another order, and that a playlist can be renamed, reordered by dragging and deleted.
 * Outcomes are read from the playback connection's snapshot and from the playlist DAO, not from
 * the screen alone, and each waitForQueue pauses playback so the next click finds settled screens.
 */
package com.fenberex.kood.music.player.ui.detail

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.ui.LibraryUiTest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DetailScreensTest : LibraryUiTest() {

    /**
     * Creates the playlist through the repository, without the UI, and returns its id for later
     * DAO checks.
     */
    private fun playlistOf(name: String, vararg tracks: TrackEntity): Long = runBlocking {
        val id = container.playlistRepository.create(name)
        container.playlistRepository.addTracksToPlaylist(id, tracks.map { it.id })
        id
    }

    /**
     * Opens the playlists tab, waits for the named card, opens it, and returns once its track rows
     * have loaded.
     */
    private fun openPlaylist(name: String) {
        click(hasText("歌单"))
        waitForNode("playlist_card", name)
        click(hasTestTag("playlist_card") and hasText(name))
        waitFor { compose.onAllNodesWithTag("playlist_track_row").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun albumArtistAndPlaylistPagesPlayAll() {
        // The album page of First queues its tracks in track-number order, Alpha then Gamma.
        click(hasText("专辑"))
        click(hasTestTag("album_card") and hasText("First"))
        click(hasTestTag("album_play_all"))
        waitForQueue(alpha, gamma)
        click(hasTestTag("detail_back"))

        // The artist page for Yan holds the same two tracks, and its play-all button queues them
        // in the same order.
        click(hasText("歌手"))
        click(hasTestTag("artist_row") and hasText("Yan"))
        click(hasTestTag("artist_play_all"))
        waitForQueue(alpha, gamma)
        // A track row plays the artist's list from that row.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Gamma"))
        click(hasTestTag("detail_track_row") and hasText("Gamma"))
        // Tapping a row keeps the artist's whole list as the queue but starts from Gamma.
        waitForQueue(alpha, gamma, current = gamma)
        // The album heading opens the album page.
        compose.onNode(hasScrollAction()).performScrollToNode(hasTestTag("artist_album_header"))
        click(hasTestTag("artist_album_header") and hasText("First"))
        waitFor { compose.onAllNodesWithTag("album_play_all").fetchSemanticsNodes().isNotEmpty() }
        click(hasTestTag("detail_back"))
        // Two backs leave first the album page and then the artist page.
        click(hasTestTag("detail_back"))

        playlistOf("Mix", beta, sunny)
        openPlaylist("Mix")
        click(hasTestTag("playlist_play_all"))
        // The playlist queues its tracks in the order they were added: Beta, then Sunny.
        waitForQueue(beta, sunny)
    }

    @Test
    fun shuffleQueuesTheAlbumAndAPlaylistInAnotherOrder() {
        // Six more tracks on album First, so a shuffled queue keeps the album order only by a
        // 1-in-40320 chance.
        (1..6).forEach { i ->
            val track = alpha.copy(id = 0, identityKey = "shuffle:$i", title = "Track $i", trackNo = i + 2)
            // Each copy of Alpha has id 0 and its own identityKey, and its track numbers run from
            // 3 to 8, after Alpha and Gamma. With 8 tracks there are 8! = 40 320 possible orders.
            runBlocking { container.database.trackDao().insertIgnoring(track) }
        }
        click(hasText("专辑"))
        click(hasTestTag("album_card") and hasText("First"))
        click(hasTestTag("album_play_all"))
        // Waits until all eight album tracks are queued before recording the album order.
        waitFor { container.playbackConnection.snapshot.value.queue.size == 8 }
        val albumOrder = container.playbackConnection.snapshot.value.queue
        pausePlayback()
        click(hasTestTag("album_shuffle_all"))
        // Shuffle must change the order but keep exactly the same set of tracks.
        waitFor { container.playbackConnection.snapshot.value.queue.let { it.size == 8 && it != albumOrder } }
        assertEquals(albumOrder.toSet(), container.playbackConnection.snapshot.value.queue.toSet())

        // A playlist's shuffle button queues its tracks in another order too.
        val albumShuffled = container.playbackConnection.snapshot.value.queue
        pausePlayback()
        // The playlist holds the album tracks in album order, so its shuffle can be compared with
        // both earlier queues.
        runBlocking { container.playlistRepository.let { it.addTracksToPlaylist(it.create("Mix"), albumOrder) } }
        click(hasTestTag("detail_back"))
        openPlaylist("Mix")
        click(hasTestTag("playlist_shuffle_all"))
        waitFor { container.playbackConnection.snapshot.value.queue.let { it.size == 8 && it != albumOrder && it != albumShuffled } }
    }

    @Test
    fun aPlaylistIsRenamedReorderedAndDeleted() {
        // The playlist starts as Alpha, Beta, Gamma, and the id is kept to check the DAO after
        // each step.
        val id = playlistOf("Mix", alpha, beta, gamma)
        openPlaylist("Mix")
        val dao = container.database.playlistDao()

        click(hasTestTag("playlist_more"))
        click(hasTestTag("playlist_rename"))
        compose.onNodeWithTag("playlist_rename_input").performTextClearance()
        compose.onNodeWithTag("playlist_rename_input").performTextInput("Trip")
        click(hasTestTag("playlist_rename_confirm"))
        // The rename is confirmed through the DAO's flow, not the title on screen.
        waitFor { runBlocking { dao.observePlaylist(id).first() }?.name == "Trip" }

        // Long-press Alpha and drag it down two rows: it lands where Gamma was.
        compose.onNode(hasTestTag("playlist_track_row") and hasText("Alpha")).performTouchInput {
            down(center)
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
            // After the long press, four steps of 32 dp each move Alpha 128 dp down.
            repeat(4) { moveBy(Offset(0f, 32.dp.toPx())) }
            up()
        }
        // Alpha now sits in third place, after Beta and Gamma.
        waitFor { runBlocking { dao.allTrackIds(id) } == listOf(beta.id, gamma.id, alpha.id) }

        click(hasTestTag("playlist_more"))
        click(hasTestTag("playlist_delete"))
        click(hasTestTag("playlist_delete_confirm"))
        // Deleting returns to the playlist list, whose create button shows; the DAO then finds no
        // playlist with that id.
        waitFor { compose.onAllNodesWithTag("playlist_create_button").fetchSemanticsNodes().isNotEmpty() }
        assertNull(runBlocking { dao.observePlaylist(id).first() })
    }
}
