package com.fenberex.kood.music.player.ui

import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.fenberex.kood.music.player.KoodMusicApplication
import com.fenberex.kood.music.player.MainActivity
import com.fenberex.kood.music.player.data.db.TrackEntity
import java.io.File
import java.time.Duration
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kood.stubs.LocalFolderDocumentsProvider
import kood.stubs.PlaybackServiceBinding
import kood.stubs.ShadowClockedAudioTrack
import kotlinx.coroutines.runBlocking
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Runs the app as it starts (MainActivity → NavigationRoot → home) on a small library written
 * into Room: Alpha and Gamma by Yan on album First, Beta by Zed on album Second, and 晴天 with no
 * artist on album 晴天精选. The WAV files are served as the picked folder's tree, as a scan stores them.
 * PCM plays at the looper clock's pace, so a track is still on when a wait sees it start.
 */
@Config(shadows = [ShadowClockedAudioTrack::class])
abstract class LibraryUiTest {
    protected val app: KoodMusicApplication = ApplicationProvider.getApplicationContext()
    protected val container get() = app.container

    @get:Rule(order = 0)
    val folder = TemporaryFolder()

    /** The host binds the playback service when a MediaController connects, as Android would. */
    @get:Rule(order = 1)
    val serviceBinding = PlaybackServiceBinding()

    @get:Rule(order = 2)
    val compose = createAndroidComposeRule<MainActivity>()

    protected lateinit var alpha: TrackEntity
    protected lateinit var beta: TrackEntity
    protected lateinit var gamma: TrackEntity
    protected lateinit var sunny: TrackEntity
    private lateinit var tree: Uri

    @Before
    fun writeLibrary() {
        tree = LocalFolderDocumentsProvider.register("kood.test.library", folder.root)
        alpha = track("Alpha", "Yan", "First", trackNo = 1, durationMs = 100_000, addedAt = 3)
        gamma = track("Gamma", "Yan", "First", trackNo = 2, durationMs = 50_000, addedAt = 4)
        beta = track("Beta", "Zed", "Second", trackNo = 1, durationMs = 200_000, addedAt = 1)
        sunny = track("晴天", null, "晴天精选", trackNo = 1, durationMs = 300_000, addedAt = 2)
        waitFor { compose.onAllNodes(hasTestTag("song_row")).fetchSemanticsNodes().size == 4 }
    }

    private fun track(title: String, artist: String?, album: String, trackNo: Int, durationMs: Long, addedAt: Long): TrackEntity {
        val wav = writeWav(File(folder.root, "$title.wav"))
        val track = TrackEntity(
            identityKey = "test:$title", relPath = wav.name, title = title, artist = artist, album = album,
            uri = DocumentsContract.buildDocumentUriUsingTree(tree, "${LocalFolderDocumentsProvider.ROOT_ID}/${wav.name}").toString(),
            trackNo = trackNo, durationMs = durationMs, addedAt = addedAt, format = "wav", bitDepth = 16, sampleRate = WAV_RATE,
        )
        return track.copy(id = runBlocking { container.database.trackDao().insertIgnoring(track) })
    }

    /** Lets the main looper's clock run while waiting, as playback posts delayed work there. */
    protected fun waitFor(condition: () -> Boolean) = compose.waitUntil(WAIT_MS) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MS))
        condition()
    }

    /** Clicks the node once it shows; screens fill in after navigation and their first load. */
    protected fun click(matcher: SemanticsMatcher) {
        waitFor { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(matcher).performClick()
    }

    protected fun waitForNode(tag: String, text: String) =
        waitFor { compose.onAllNodes(hasTestTag(tag) and hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waits until playback holds exactly [tracks] as its queue, on [current], then pauses it: a
     * playing position keeps the screens recomposing, so they would never settle for the next step.
     */
    protected fun waitForQueue(vararg tracks: TrackEntity, current: TrackEntity = tracks.first()) {
        waitFor {
            val snapshot = container.playbackConnection.snapshot.value
            snapshot.queue == tracks.map { it.id } && snapshot.currentTrackId == current.id
        }
        pausePlayback()
    }

    protected fun pausePlayback() {
        container.playbackConnection.pause()
        waitFor { !container.playbackConnection.snapshot.value.isPlaying }
    }

    companion object {
        private const val WAIT_MS = 15_000L
        private const val TICK_MS = 20L
        private const val WAV_RATE = 8_000
        private const val WAV_SECONDS = 30

        /** A silent 16-bit mono WAV, by default long enough that no test outlives a track. */
        fun writeWav(file: File, seconds: Int = WAV_SECONDS): File {
            val samples = WAV_RATE * seconds
            val data = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
            data.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
            data.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(WAV_RATE).putInt(WAV_RATE * 2)
                .putShort(2).putShort(16)
            data.put("data".toByteArray()).putInt(samples * 2)
            file.writeBytes(data.array())
            return file
        }
    }
}
