/*
 * Compose UI tests of the home song list on the shared library fixture with four tracks. They
 * cover title, duration and added-at sorting, starting playback from a tapped row, multi-select
 * opening the batch editor, and adding songs to a new or existing playlist. Checks go through the
 * on-screen rows, the playback connection's queue and the playlist DAO, polled until the change
 * shows.
 */
package com.fenberex.kood.music.player.ui.home

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.ui.LibraryUiTest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest : LibraryUiTest() {

    /**
     * Matches rows by position, each against the next expected title.
     */
    private fun assertSongOrder(vararg tracks: TrackEntity) {
        val rows = compose.onAllNodesWithTag("song_row")
        tracks.forEachIndexed { i, t -> rows[i].assert(hasText(t.title)) }
    }

    @Test
    fun songsShowInTitleOrderAndSortChangesIt() {
        // Title order follows pinyin, so 晴天 (qingtian) comes after the Latin titles.
        assertSongOrder(alpha, beta, gamma, sunny)
        click(hasTestTag("home_sort"))
        compose.onNodeWithText(sortLabel(SongSort.DURATION)).performClick()
        compose.waitForIdle()
        // In duration order sunny leads and gamma is last.
        assertSongOrder(sunny, beta, alpha, gamma)
        click(hasTestTag("home_sort"))
        compose.onNodeWithText(sortLabel(SongSort.ADDED_AT)).performClick()
        compose.waitForIdle()
        // Added-at order gives gamma, alpha, sunny, beta.
        assertSongOrder(gamma, alpha, sunny, beta)
    }

    @Test
    fun tappingASongPlaysTheSortedListFromIt() {
        // The whole list in its current title order is queued, and playback starts at the tapped
        // song.
        click(hasText("Gamma"))
        waitForQueue(alpha, beta, gamma, sunny, current = gamma)
    }

    @Test
    fun twoSelectedSongsOpenTheBatchEditor() {
        // A long press opens the track actions, and select starts a selection holding Gamma.
        compose.onNodeWithText("Gamma").performTouchInput { longClick() }
        click(hasTestTag("track_action_select"))
        // While a selection exists a tap selects instead of playing.
        click(hasText("Alpha"))
        compose.onNodeWithText("已选 2 首").assertExists()
        // The selected-row tag is matched in the unmerged tree, so a tag on a node merged into its
        // row is still found.
        assertEquals(2, compose.onAllNodesWithTag("song_row_selected", useUnmergedTree = true).fetchSemanticsNodes().size)
        click(hasTestTag("selection_batch_edit"))
        waitForNode("batch_save", "保存")
        // The batch editor shows the count of the two selected songs.
        waitFor { compose.onAllNodes(hasText("2 首")).fetchSemanticsNodes().isNotEmpty() }
        // The queue stays empty, so none of the taps started playback.
        assertEquals(emptyList<Long>(), container.playbackConnection.snapshot.value.queue)
    }

    @Test
    fun aSongGoesIntoANewPlaylist() {
        compose.onNodeWithText("Beta").performTouchInput { longClick() }
        click(hasTestTag("track_action_add_to_playlist"))
        click(hasTestTag("add_to_playlist_new"))
        // The name is typed with spaces that are trimmed before the playlist is created.
        compose.onNodeWithTag("add_to_playlist_name").performTextInput(" Road ")
        click(hasTestTag("add_to_playlist_create"))
        val dao = container.database.playlistDao()
        waitFor { runBlocking { dao.observePlaylists().first() }.any { it.name == "Road" } }
        val road = runBlocking { dao.observePlaylists().first() }.first { it.name == "Road" }
        waitFor { runBlocking { dao.trackIds(road.id) } == listOf(beta.id) }
        // The selection bar adds to the same playlist by picking it.
        compose.onNodeWithText("Alpha").performTouchInput { longClick() }
        click(hasTestTag("track_action_select"))
        click(hasTestTag("selection_add_to_playlist"))
        click(hasTestTag("add_to_playlist_item") and hasText("Road", substring = true))
        // Adding through the selection bar appends Alpha after Beta.
        waitFor { runBlocking { dao.trackIds(road.id) } == listOf(beta.id, alpha.id) }
    }
}
