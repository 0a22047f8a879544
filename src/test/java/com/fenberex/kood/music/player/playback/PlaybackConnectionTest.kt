/*
 * Drives PlaybackConnection through the app container against a PlaybackService that setUp creates
 * and registers for binding, with three 4-second WAV tracks inserted into the container's
 * database. Commands go through the connection, and results are polled with waitFor. waitFor
 * advances the main looper in 20 ms steps and sleeps briefly so worker threads make progress,
 * failing after 20 real seconds. onMain runs suspending DAO and connect calls on the main
 * dispatcher while that loop drives the looper.
 */
package com.fenberex.kood.music.player.playback

import android.content.ComponentName
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.fenberex.kood.music.player.KoodMusicApplication
import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.playback.service.PlaybackService
import com.fenberex.kood.music.player.playback.timer.SleepTimerState
import com.fenberex.kood.music.player.ui.LibraryUiTest.Companion.writeWav
import java.io.File
import java.time.Duration
import kood.stubs.ShadowClockedAudioTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowToast

/** PlaybackConnection against the real PlaybackService, bound the way the host would bind it; PCM plays at the looper clock's pace. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowClockedAudioTrack::class])
class PlaybackConnectionTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val app: KoodMusicApplication = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use reads app.container afresh.
     */
    private val container get() = app.container
    private lateinit var service: ServiceController<PlaybackService>
    private lateinit var tracks: List<TrackEntity>

    @Before
    fun setUp() {
        startService()
        tracks = listOf("a", "b", "c").map { name ->
            val wav = writeWav(File(folder.root, "$name.wav"), seconds = 4)
            val track = TrackEntity(
                identityKey = "test:$name", uri = wav.toURI().toString(), relPath = wav.name,
                title = name, durationMs = 4_000L, format = "wav",
            )
            // insertIgnoring returns the new row id, which is copied into the track so ids()
            // matches the database.
            track.copy(id = onMain { container.database.trackDao().insertIgnoring(track) })
        }
    }

    /** Releases the session, which Media3 registers for the whole process, as the settings store is kept too. */
    @After
    fun tearDown() {
        service.destroy()
        // aFreshLibraryStartsInTheDefaultPlayMode sets LOOP_ALL; resetting it lets the mode-cycle
        // assertions start from SEQUENTIAL.
        runBlocking { container.settings.setDefaultPlayMode(PlayMode.SEQUENTIAL) }
    }

    @Test
    fun playsAQueueAndMovesThroughIt() {
        val connection = container.playbackConnection
        // Latest tap wins: the first queue never lands.
        connection.playQueueLatest(tracks.take(1), 0)
        connection.playQueueLatest(tracks, 1)
        waitFor { connection.snapshot.value.currentTrackId == tracks[1].id }
        // The queue holds all three tracks, with the second one current.
        assertEquals(ids(0, 1, 2), connection.snapshot.value.queue)
        // Paused, positions stay early: previous then goes back a track rather than restarting one.
        connection.pause()
        connection.seekTo(0L)
        // Waits on the service's player itself, since pause and seek reach it asynchronously.
        waitFor { servicePlayer().let { !it.isPlaying && it.currentPosition == 0L } }

        // Arms the sleep timer to stop after the current track before skipping.
        container.sleepTimer.stopAfterCurrentTrack()
        connection.next()
        waitFor { connection.snapshot.value.currentTrackId == tracks[2].id }
        // Leaving a track in its first half counts as a skip for smart shuffle.
        waitFor { onMain { container.database.trackDao().getById(tracks[1].id)!!.skipStreak } == 1 }
        // A skip is no finished track: "stop after the current track" still waits for one.
        assertEquals(SleepTimerState.Running(Long.MAX_VALUE, stopAfterCurrent = true), container.sleepTimer.state.value)
        container.sleepTimer.cancel()
        // From an early position in track 2, previous lands on track 1 instead of restarting track
        // 2.
        connection.previous()
        waitFor { connection.snapshot.value.currentTrackId == tracks[1].id }
        connection.jumpToQueueItem(0)
        waitFor { connection.snapshot.value.currentIndex == 0 }
        // Index 7 is past the end of a three-item queue; the checks below show track 0 stayed
        // current.
        connection.jumpToQueueItem(7)
        connection.moveQueueItem(0, 2)
        waitFor { connection.snapshot.value.queue == ids(1, 2, 0) }
        // The current track moved with its item from index 0 to index 2.
        assertEquals(2, connection.snapshot.value.currentIndex)
        // Removing track 1 at index 0 leaves track 0 current at its new index.
        connection.removeQueueItem(0)
        waitFor { connection.snapshot.value.queue == ids(2, 0) }
        assertEquals(tracks[0].id, connection.snapshot.value.currentTrackId)

        // Each cycle waits for the new mode before the next one, starting from SEQUENTIAL.
        val modes = (1..4).map {
            val before = connection.playMode.value
            connection.cyclePlayMode()
            waitFor { connection.playMode.value != before }
            connection.playMode.value
        }
        assertEquals(listOf(PlayMode.LOOP_ALL, PlayMode.LOOP_ONE, PlayMode.SHUFFLE, PlayMode.SEQUENTIAL), modes)

        connection.clearQueue()
        waitFor { connection.snapshot.value.queue.isEmpty() }
        assertEquals(null, connection.snapshot.value.currentTrackId)
    }

    @Test
    fun theServiceSavesTheQueueAndANewConnectionRestoresIt() {
        val connection = container.playbackConnection
        connection.playQueueLatest(tracks, 2)
        waitFor { connection.snapshot.value.currentTrackId == tracks[2].id }
        connection.pause()
        // One step from SEQUENTIAL gives LOOP_ALL, which the player shows as REPEAT_MODE_ALL.
        connection.cyclePlayMode()
        connection.seekTo(1_500L)
        waitFor { servicePlayer().let { !it.isPlaying && it.currentPosition == 1_500L && it.repeatMode == REPEAT_MODE_ALL } }
        // Destroying the service saves the state, with the play mode stored as the enum's name.
        service.destroy()
        waitFor { onMain { container.queueRepository.loadState() }?.playMode == PlayMode.LOOP_ALL.name }

        startService()
        // A second connection over the same repositories and media item factory, which can learn
        // the queue only from what was saved.
        val restored = PlaybackConnection(
            app, container.settings, container.queueRepository, container.libraryRepository,
            container.playlistRepository, container.losslessCache, connection.mediaItemFactory, null,
        )
        // connect has to run on the main thread, which onMain provides.
        onMain { restored.connect() }
        waitFor { restored.snapshot.value.queue == ids(0, 1, 2) }
        val snapshot = restored.snapshot.value
        assertEquals(tracks[2].id, snapshot.currentTrackId)
        // The position of 1 500 ms and the paused state come back as saved.
        assertEquals(1_500L, snapshot.positionMs)
        assertEquals(false, snapshot.isPlaying)
        assertEquals(PlayMode.LOOP_ALL, restored.playMode.value)
    }

    @Test
    fun passingBWhilePlayingSeeksBackToA() {
        val connection = container.playbackConnection
        val ab = container.abLoopController
        connection.playQueueLatest(tracks, 0)
        waitFor { connection.snapshot.value.isPlaying }
        // Paused, the position stays where the taps are made.
        connection.pause()
        connection.seekTo(1_000L)
        // Lets the service's poll report 1 000 ms to the controller before the tap, since A is
        // taken from the last reported position.
        pollPasses()
        ab.onAbButton()
        connection.seekTo(2_500L)
        pollPasses()
        ab.onAbButton()
        // Passing B while playing sends playback back to A.
        connection.togglePlayPause()
        // Jumping to 2 700 ms passes B at 2 500 ms, so the poll sends playback back to A at 1 000
        // ms; the wait checks for a position below B while playing.
        connection.seekTo(2_700L)
        waitFor { connection.snapshot.value.isPlaying && connection.snapshot.value.positionMs < 2_500L }
    }

    @Test
    fun aFreshLibraryStartsInTheDefaultPlayMode() {
        // Set before connect, which picks up the default mode.
        runBlocking { container.settings.setDefaultPlayMode(PlayMode.LOOP_ALL) }
        val connection = container.playbackConnection
        onMain { connection.connect() }
        waitFor { connection.playMode.value == PlayMode.LOOP_ALL }
    }

    @Test
    fun unpluggingHeadphonesPausesPlayback() {
        val connection = container.playbackConnection
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        val headphones = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build()
        // The headphones are an output before playback starts.
        audio.addOutputDevice(headphones, false)
        connection.playQueueLatest(tracks, 0)
        waitFor { servicePlayer().isPlaying }
        // Removing them while playing must make the service pause.
        audio.removeOutputDevice(headphones, true)
        // playWhenReady turns false once the service has paused the player.
        waitWithClockHeld { !servicePlayer().playWhenReady }
    }

    @Test
    fun aQueuedTrackFoundMissingIsSkippedWhenItFails() {
        val connection = container.playbackConnection
        // A rescan found the second file gone; the list being played is the one shown before it.
        File(folder.root, "b.wav").delete()
        // Only the row is flagged; the queue passed below still holds track b.
        onMain { container.database.trackDao().update(tracks[1].copy(isMissing = true)) }
        connection.playQueueLatest(tracks, 0)
        waitFor { connection.snapshot.value.currentTrackId == tracks[0].id }
        connection.pause()
        // next goes to b, which cannot be opened and is skipped, so playback moves on to c and
        // plays.
        connection.next()
        waitFor { connection.snapshot.value.let { it.currentTrackId == tracks[2].id && it.isPlaying } }
        // The toast tells the user the file was skipped.
        assertEquals("文件无法播放，已跳过", ShadowToast.getTextOfLatestToast())
    }

    /**
     * The service's player; the !! fails the test at once if the service has none.
     */
    private fun servicePlayer() = service.get().player!!

    private fun ids(vararg indexes: Int) = indexes.map { tracks[it].id }

    private fun startService() {
        // create() runs the service's onCreate.
        service = Robolectric.buildService(PlaybackService::class.java).create()
        // Binding with the MediaSessionService action returns the session's binder.
        val binder = service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        // Makes the app's bindService for this component hand back that binder, as a host binding
        // would.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
    }

    /** Runs [block] on the main thread, driving the main looper until it completes. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> onMain(block: suspend () -> T): T {
        // Started on the main dispatcher, the block runs only while waitFor drives the looper.
        val result = CoroutineScope(Dispatchers.Main).async { block() }
        waitFor { result.isCompleted }
        // getCompleted returns the value or rethrows the block's failure.
        return result.getCompleted()
    }

    private fun waitFor(condition: () -> Boolean) {
        // The deadline is in real time, not looper time, so a stuck condition fails after 20 s.
        val deadline = System.currentTimeMillis() + 20_000L
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Advances the looper clock 20 ms per round, which is also how far the clocked audio
            // track plays.
            idle(Duration.ofMillis(20))
        }
    }

    /** Waits with the looper's clock held, so the player keeps its state while the service's check runs. */
    private fun waitWithClockHeld(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000L
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Duration.ZERO runs pending tasks without moving the looper clock.
            idle(Duration.ZERO)
        }
    }

    /** Lets the service's A-B poll, which waits in real time, run at least once. */
    private fun pollPasses() {
        // Real time, because the poll waits on the wall clock: 400 ms in 5 ms looper steps.
        val end = System.currentTimeMillis() + 400L
        while (System.currentTimeMillis() < end) idle(Duration.ofMillis(5))
    }

    private fun idle(time: Duration) {
        shadowOf(Looper.getMainLooper()).idleFor(time)
        // The short real sleep gives threads off the main looper time to run.
        Thread.sleep(2)
    }
}
