/*
 * Compose UI tests of the full player screen, each starting from playAndOpenPlayer, which queues
 * tracks, waits for the queue and opens the player from home. They cover the title and format
 * line, next-track, the play-mode cycle, favourites, lyrics from a sibling .lrc file with
 * tap-to-seek, the A-B loop hints, sleep-timer input, and the queue sheet's jump, remove, save and
 * clear. Results are read from the container's playback connection, A-B controller, sleep timer
 * and playlist DAO, polled with waitFor.
 */
package com.fenberex.kood.music.player.ui.player

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasContentDescriptionExactly
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.playback.AbState
import com.fenberex.kood.music.player.playback.PlayMode
import com.fenberex.kood.music.player.playback.timer.SleepTimerState
import com.fenberex.kood.music.player.ui.LibraryUiTest
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest : LibraryUiTest() {

    /** Plays [tracks] as a queue from the first, pauses there and opens the player from home. */
    private fun playAndOpenPlayer(vararg tracks: TrackEntity) {
        // The queue is started on the UI thread from the first track.
        compose.runOnUiThread { container.playbackConnection.playQueueLatest(tracks.toList(), 0) }
        waitForQueue(*tracks)
        click(hasTestTag("home_player"))
        waitFor { compose.onAllNodesWithTag("player_title").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Polls until a single node carries both the tag and the text.
     */
    private fun waitForText(tag: String, text: String) =
        waitFor { compose.onAllNodes(hasTestTag(tag) and hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun showsTheCurrentTitleAndAdvancesOnNext() {
        playAndOpenPlayer(alpha, beta)
        compose.onNodeWithTag("player_title").assertTextEquals("Alpha")
        // The spec line shows the test WAV's format, bit depth and sample rate.
        compose.onNodeWithTag("player_spec").assertTextEquals("WAV 16bit/8kHz")
        compose.onNodeWithContentDescription("下一首").performClick()
        waitForText("player_title", "Beta")
        assertEquals(beta.id, container.playbackConnection.snapshot.value.currentTrackId)
    }

    @Test
    fun playModeCyclesWithItsHint() {
        playAndOpenPlayer(alpha, beta)
        val start = container.playbackConnection.playMode.value
        compose.onNodeWithContentDescription("播放模式").performClick()
        waitFor { container.playbackConnection.playMode.value != start }
        val next = container.playbackConnection.playMode.value
        // Each tap moves to the next PlayMode value and wraps to the first after the last.
        assertEquals(PlayMode.values()[(start.ordinal + 1) % PlayMode.values().size], next)
        waitForText("player_mode_hint", playModeLabel(next))
    }

    @Test
    fun favouriteTogglesTheTrackIntoTheFavourites() {
        playAndOpenPlayer(alpha)
        compose.onNodeWithContentDescription("收藏").performClick()
        // Once favourited, the button's description switches to the unfavourite one.
        waitFor { compose.onAllNodes(hasContentDescriptionExactly("取消收藏")).fetchSemanticsNodes().isNotEmpty() }
        val favourites = runBlocking { container.playlistRepository.favoritesPlaylistId() }
        // The favourites playlist then holds only Alpha, and the second tap empties it.
        waitFor { runBlocking { container.database.playlistDao().trackIds(favourites) } == listOf(alpha.id) }
        compose.onNodeWithContentDescription("取消收藏").performClick()
        waitFor { runBlocking { container.database.playlistDao().trackIds(favourites) }.isEmpty() }
    }

    /** On a phone-sized screen: Robolectric's default one is too short for the lyrics under the player's controls. */
    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun siblingLyricsShowAndATapSeeks() {
        // A .lrc file named like the track sits beside it; its second line starts at 3.5 s.
        File(folder.root, "Alpha.lrc").writeText("[00:00.00]first line\n[00:03.50]second line\n")
        playAndOpenPlayer(alpha)
        // Tapping the cover switches to the lyrics view.
        compose.onNodeWithTag("player_cover").performClick()
        waitFor { compose.onAllNodes(hasText("second line")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("second line").performClick()
        // Tapping a lyric line seeks to its time stamp.
        waitFor { container.playbackConnection.snapshot.value.positionMs >= 3_500L }
    }

    @Test
    fun abHintFollowsTheLoopStates() {
        playAndOpenPlayer(alpha)
        // The first tap marks A at the current position and waits for B.
        compose.onNodeWithTag("player_ab").performClick()
        waitFor { container.abLoopController.state.value is AbState.AwaitingB }
        waitForText("player_ab_hint", abHintOf(container.abLoopController.state.value))
        val a = (container.abLoopController.state.value as AbState.AwaitingB).aMs
        // Seeking 2 s past A gives B a later position.
        compose.runOnUiThread { container.playbackConnection.seekTo(a + 2_000L) }
        waitFor { container.playbackConnection.snapshot.value.positionMs >= a + 2_000L }
        // The service stamps the position for the loop every 200 ms; B tapped before it has seen the
        // seek is not past A, so it stays awaited.
        waitFor {
            compose.onNodeWithTag("player_ab").performClick()
            container.abLoopController.state.value is AbState.Active
        }
        waitForText("player_ab_hint", abHintOf(container.abLoopController.state.value))
        // A third tap turns the loop off and shows the off hint.
        compose.onNodeWithTag("player_ab").performClick()
        waitForText("player_ab_hint", "A-B 循环已关闭")
        assertEquals(AbState.Off, container.abLoopController.state.value)
    }

    @Test
    fun sleepTimerRefusesZeroAndStartsOnOne() {
        playAndOpenPlayer(alpha)
        compose.onNodeWithContentDescription("定时关闭").performClick()
        // A minute count of 0 shows the error and leaves the timer off.
        compose.onNodeWithTag("sleep_timer_minutes").performTextInput("0")
        compose.onNodeWithText("开始").performClick()
        compose.onNodeWithTag("sleep_timer_error").assertIsDisplayed()
        assertEquals(SleepTimerState.Off, container.sleepTimer.state.value)
        // Typing 1 after the refused entry starts a timer that does not wait for the current track
        // to end.
        compose.onNodeWithTag("sleep_timer_minutes").performTextInput("1")
        compose.onNodeWithText("开始").performClick()
        waitFor { container.sleepTimer.state.value is SleepTimerState.Running }
        val running = container.sleepTimer.state.value as SleepTimerState.Running
        assertTrue(!running.stopAfterCurrent)
        // The running timer is cancelled before the test ends.
        container.sleepTimer.cancel()
    }

    @Test
    fun queueSheetJumpsRemovesSavesAndClears() {
        playAndOpenPlayer(alpha, beta, gamma)
        val connection = container.playbackConnection
        compose.onNodeWithContentDescription("播放队列").performClick()
        waitFor { compose.onAllNodesWithTag("queue_row").fetchSemanticsNodes().size == 3 }
        // Tapping a queue row jumps to it without changing the queue.
        compose.onNode(hasTestTag("queue_row") and hasText("Gamma")).performClick()
        waitForQueue(alpha, beta, gamma, current = gamma)

        // A left swipe removes Beta from the queue.
        compose.onNode(hasTestTag("queue_row") and hasText("Beta")).performTouchInput { swipeLeft() }
        waitFor { connection.snapshot.value.queue == listOf(alpha.id, gamma.id) }

        compose.onNodeWithText("存为歌单").performClick()
        // The saved playlist takes the trimmed name and the queue in its current order.
        compose.onNodeWithTag("queue_playlist_name").performTextInput("  Road  ")
        compose.onNodeWithText("保存").performClick()
        val dao = container.database.playlistDao()
        waitFor {
            val saved = runBlocking { dao.observePlaylists().first() }.firstOrNull { it.name == "Road" }
            saved != null && runBlocking { dao.trackIds(saved.id) } == listOf(alpha.id, gamma.id)
        }

        compose.onNodeWithText("清空").performClick()
        // Clearing needs a confirming tap before the queue empties.
        compose.onNodeWithText("确定清空").performClick()
        waitFor { connection.snapshot.value.queue.isEmpty() }
    }
}
