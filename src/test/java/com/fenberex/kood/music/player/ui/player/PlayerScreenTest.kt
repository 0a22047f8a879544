package com.fenberex.kood.music.player.ui.player

import android.provider.DocumentsContract
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasContentDescriptionExactly
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import com.fenberex.kood.music.player.KoodMusicApplication
import com.fenberex.kood.music.player.MainActivity
import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.playback.AbState
import com.fenberex.kood.music.player.playback.PlayMode
import com.fenberex.kood.music.player.playback.timer.SleepTimerState
import java.io.File
import java.io.RandomAccessFile
import kood.stubs.LocalFolderDocumentsProvider
import kood.stubs.PlaybackServiceBinding
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerScreenTest {
    private val app: KoodMusicApplication = ApplicationProvider.getApplicationContext()
    private val container get() = app.container

    @get:Rule(order = 0)
    val folder = TemporaryFolder()

    /** The host binds the playback service when a MediaController connects, as Android would. */
    @get:Rule(order = 1)
    val serviceBinding = PlaybackServiceBinding()

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>()

    private lateinit var tracks: List<TrackEntity>

    /** Puts WAV tracks into the library, plays them as a queue and opens the player. */
    private fun playQueueAndOpenPlayer(vararg titles: String) {
        // The files are served as the picked music folder's tree, as the library scan stores them.
        val tree = LocalFolderDocumentsProvider.register("kood.test.player", folder.root)
        tracks = runBlocking {
            titles.mapIndexed { i, title ->
                val wav = writeWav(File(folder.root, "$title.wav"))
                val uri = DocumentsContract.buildDocumentUriUsingTree(tree, "${LocalFolderDocumentsProvider.ROOT_ID}/${wav.name}")
                val track = TrackEntity(
                    identityKey = "test:$title", uri = uri.toString(), relPath = wav.name, title = title,
                    artist = "Tester", durationMs = WAV_SECONDS * 1000L, format = "wav", bitDepth = 16,
                    sampleRate = WAV_RATE, trackNo = i + 1,
                )
                track.copy(id = container.database.trackDao().insertIgnoring(track))
            }
        }
        compose.runOnUiThread { container.playbackConnection.playQueueLatest(tracks, 0) }
        waitFor { container.playbackConnection.snapshot.value.currentTrackId == tracks[0].id }
        compose.onNodeWithContentDescription(PLAYER_ENTRY).performClick()
        waitFor { compose.onAllNodesWithTag("player_title").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(WAIT_MS) { condition() }

    private fun waitForText(tag: String, text: String) =
        waitFor { compose.onAllNodes(hasTestTag(tag) and hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun showsTheCurrentTitleAndAdvancesOnNext() {
        playQueueAndOpenPlayer("Alpha", "Beta")
        compose.onNodeWithTag("player_title").assertTextEquals("Alpha")
        compose.onNodeWithTag("player_spec").assertTextEquals("WAV 16bit/8kHz")
        compose.onNodeWithContentDescription("下一首").performClick()
        waitForText("player_title", "Beta")
        assertEquals(tracks[1].id, container.playbackConnection.snapshot.value.currentTrackId)
    }

    @Test
    fun playModeCyclesWithItsHint() {
        playQueueAndOpenPlayer("Alpha", "Beta")
        val start = container.playbackConnection.playMode.value
        compose.onNodeWithContentDescription("播放模式").performClick()
        waitFor { container.playbackConnection.playMode.value != start }
        val next = container.playbackConnection.playMode.value
        assertEquals(PlayMode.values()[(start.ordinal + 1) % PlayMode.values().size], next)
        waitForText("player_mode_hint", playModeLabel(next))
    }

    @Test
    fun favouriteTogglesTheTrackIntoTheFavourites() {
        playQueueAndOpenPlayer("Alpha")
        compose.onNodeWithContentDescription("收藏").performClick()
        waitFor { compose.onAllNodes(hasContentDescriptionExactly("取消收藏")).fetchSemanticsNodes().isNotEmpty() }
        val favourites = runBlocking { container.playlistRepository.favoritesPlaylistId() }
        assertEquals(listOf(tracks[0].id), runBlocking { container.database.playlistDao().trackIds(favourites) })
        compose.onNodeWithContentDescription("取消收藏").performClick()
        waitFor { runBlocking { container.database.playlistDao().trackIds(favourites) }.isEmpty() }
    }

    @Test
    fun lyricsShowAndATapSeeks() {
        File(folder.root, "Alpha.lrc").writeText("[00:00.00]first line\n[00:03.50]second line\n")
        playQueueAndOpenPlayer("Alpha")
        compose.onNodeWithTag("player_cover").performClick()
        waitFor { compose.onAllNodes(hasText("second line")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("second line").performClick()
        waitFor { container.playbackConnection.snapshot.value.positionMs >= 3_500L }
    }

    @Test
    fun abHintFollowsTheLoopStates() {
        playQueueAndOpenPlayer("Alpha")
        compose.onNodeWithTag("player_ab").performClick()
        waitFor { container.abLoopController.state.value is AbState.AwaitingB }
        waitForText("player_ab_hint", abHintOf(container.abLoopController.state.value))
        waitFor { container.playbackConnection.snapshot.value.positionMs > 1_000L }
        compose.onNodeWithTag("player_ab").performClick()
        waitFor { container.abLoopController.state.value is AbState.Active }
        waitForText("player_ab_hint", abHintOf(container.abLoopController.state.value))
        compose.onNodeWithTag("player_ab").performClick()
        waitForText("player_ab_hint", "A-B 循环已关闭")
        assertEquals(AbState.Off, container.abLoopController.state.value)
    }

    @Test
    fun sleepTimerRefusesZeroAndStartsOnOne() {
        playQueueAndOpenPlayer("Alpha")
        compose.onNodeWithContentDescription("定时关闭").performClick()
        compose.onNodeWithTag("sleep_timer_minutes").performTextInput("0")
        compose.onNodeWithText("开始").performClick()
        compose.onNodeWithTag("sleep_timer_error").assertIsDisplayed()
        assertEquals(SleepTimerState.Off, container.sleepTimer.state.value)
        compose.onNodeWithTag("sleep_timer_minutes").performTextInput("1")
        compose.onNodeWithText("开始").performClick()
        waitFor { container.sleepTimer.state.value is SleepTimerState.Running }
        val running = container.sleepTimer.state.value as SleepTimerState.Running
        assertTrue(!running.stopAfterCurrent)
        container.sleepTimer.cancel()
    }

    @Test
    fun queueSheetJumpsRemovesSavesAndClears() {
        playQueueAndOpenPlayer("Alpha", "Beta", "Gamma")
        val connection = container.playbackConnection
        compose.onNodeWithContentDescription("播放队列").performClick()
        waitFor { compose.onAllNodesWithTag("queue_row").fetchSemanticsNodes().size == 3 }
        compose.onNodeWithText("Gamma").performClick()
        waitFor { connection.snapshot.value.currentTrackId == tracks[2].id }

        compose.onNodeWithText("Beta").performTouchInput { swipeLeft() }
        waitFor { connection.snapshot.value.queue == listOf(tracks[0].id, tracks[2].id) }

        compose.onNodeWithText("存为歌单").performClick()
        compose.onNodeWithTag("queue_playlist_name").performTextInput("  Road  ")
        compose.onNodeWithText("保存").performClick()
        val dao = container.database.playlistDao()
        waitFor { runBlocking { dao.observePlaylists().first().any { it.name == "Road" } } }
        val saved = runBlocking { dao.observePlaylists().first().first { it.name == "Road" } }
        assertEquals(listOf(tracks[0].id, tracks[2].id), runBlocking { dao.trackIds(saved.id) })

        compose.onNodeWithText("清空").performClick()
        compose.onNodeWithText("确定清空").performClick()
        waitFor { connection.snapshot.value.queue.isEmpty() }
    }

    companion object {
        /** What the home screen's entry to the player is labelled. */
        private const val PLAYER_ENTRY = "正在播放"
        private const val WAIT_MS = 15_000L
        private const val WAV_RATE = 8_000
        private const val WAV_SECONDS = 20

        /** A 16-bit mono sine WAV of [WAV_SECONDS] seconds. */
        fun writeWav(file: File): File {
            val samples = WAV_RATE * WAV_SECONDS
            RandomAccessFile(file, "rw").use { out ->
                val data = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                data.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
                data.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(WAV_RATE).putInt(WAV_RATE * 2)
                    .putShort(2).putShort(16)
                data.put("data".toByteArray()).putInt(samples * 2)
                for (i in 0 until samples) data.putShort((Math.sin(i * 2 * Math.PI * 440 / WAV_RATE) * 8000).toInt().toShort())
                out.write(data.array())
            }
            return file
        }
    }
}
