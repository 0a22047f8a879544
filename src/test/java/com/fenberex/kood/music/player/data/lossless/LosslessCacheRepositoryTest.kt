/*
 * Exercises LosslessCacheRepository with the real FFmpeg converter, an in-memory database and a
 * file-backed settings store, using the ffmpeg command line to make ALAC sources. The repository
 * converts a track's source to a FLAC file in the cache folder, records that path on the track row
 * and reports Converting, Ready or Failed. Tests cover a first conversion, a changed source
 * invalidating the cache, a failure remembered until retried, and a setting that holds queued work
 * while the device is not charging.
 */
package com.fenberex.kood.music.player.data.lossless

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.core.app.ApplicationProvider
import com.fenberex.kood.music.player.data.db.KoodDatabase
import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.data.documents.SafDocumentAccess
import com.fenberex.kood.music.player.data.settings.SettingsRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
@Config(application = Application::class)
class LosslessCacheRepositoryTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var db: KoodDatabase
    private lateinit var settings: SettingsRepository
    private lateinit var repo: LosslessCacheRepository
    /**
     * Read through the isCharging lambda on every call, so a test can flip it between enqueueAll
     * calls.
     */
    private var charging = true

    @Before
    fun setUp() {
        // A fresh in-memory database for each test, closed in tearDown.
        db = KoodDatabase.buildInMemory(context)
        settings = SettingsRepository(
            PreferenceDataStoreFactory.create { File(tmp.root, "settings.preferences_pb") },
        )
        // Built as AppContainer.losslessCache builds it.
        repo = LosslessCacheRepository(
            converter = FfmpegLosslessConverter(File(context.cacheDir, "lossless")),
            access = SafDocumentAccess(context.contentResolver),
            trackDao = db.trackDao(),
            settings = settings,
            isCharging = { charging },
        )
    }

    @After
    fun tearDown() {
        db.close()
        // The converter writes under the app's cache folder, which the TemporaryFolder rule does
        // not clean up.
        File(context.cacheDir, "lossless").deleteRecursively()
    }

    private fun ffmpeg(vararg args: String) {
        // -y lets a later call overwrite an existing file, which the failure test relies on to
        // repair broken.m4a; output is discarded and only the exit code is checked.
        val code = ProcessBuilder(listOf("ffmpeg", "-nostdin", "-v", "error", "-y") + args)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor()
        assertEquals(0, code)
    }

    private fun alac(name: String): File = File(tmp.root, name).also {
        // One second of a 440 Hz sine from lavfi, encoded as ALAC; the .m4a name picks the
        // container.
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=1", "-c:a", "alac", it.path)
    }

    private suspend fun insert(source: File, title: String = "t"): TrackEntity {
        // The identity key is just the file name, and durationMs matches the one-second sine; the
        // row is read back to get its id and stored defaults.
        val id = db.trackDao().insertIgnoring(
            TrackEntity(
                identityKey = source.name,
                uri = Uri.fromFile(source).toString(),
                relPath = "Music/${source.name}",
                title = title,
                durationMs = 1_000L,
                format = "alac",
                sizeBytes = source.length(),
                modifiedAt = source.lastModified(),
                isPlayable = false,
            ),
        )
        return db.trackDao().getById(id)!!
    }

    private fun assertFlac(file: File) {
        assertTrue(file.isFile)
        // A FLAC file begins with the four ASCII bytes fLaC.
        assertEquals("fLaC", file.inputStream().use { String(it.readNBytes(4), Charsets.US_ASCII) })
    }

    @Test
    fun alacIsConvertedToFlacCacheAndPlayedFromIt() = runBlocking {
        val track = insert(alac("song.m4a"))
        // Nothing is cached before the first ensure.
        assertNull(repo.cachedFile(track))
        // The first ensure only starts the work and reports Converting.
        assertEquals(LosslessState.Converting, repo.ensure(track))

        val ready = repo.awaitReady(track) as LosslessState.Ready
        assertFlac(ready.file)
        // The cache path is written back to the track row.
        assertEquals(ready.file.absolutePath, db.trackDao().getById(track.id)!!.cachePath)
        assertEquals(ready.file, repo.cachedFile(track))
        // Once the conversion is done, ensure reports Ready with the same file.
        assertEquals(LosslessState.Ready(ready.file), repo.ensure(track))
        // The copy taken out of the document is gone once the conversion ends.
        assertEquals(ready.file.length(), repo.cacheSizeBytes())
    }

    @Test
    fun changedSourceMakesTheCacheStaleAndIsConvertedAgain() = runBlocking {
        val track = insert(alac("song.m4a"))
        val first = (repo.awaitReady(track) as LosslessState.Ready).file
        // Moving modifiedAt forward by one second is enough to make the cached file stale.
        val changed = db.trackDao().getById(track.id)!!.copy(modifiedAt = track.modifiedAt + 1_000L)

        assertNull(repo.cachedFile(changed))
        // Asking for the stale cache has already deleted the old FLAC.
        assertFalse(first.exists())
        val second = (repo.awaitReady(changed) as LosslessState.Ready).file
        // The new conversion is written to a different file.
        assertNotEquals(first, second)
        assertFlac(second)
    }

    @Test
    fun failedConversionIsRememberedUntilRetried() = runBlocking {
        val broken = File(tmp.root, "broken.m4a").apply { writeText("not audio") }
        val track = insert(broken)

        val failed = repo.awaitReady(track) as LosslessState.Failed
        // Only the prefix of the failure reason is checked.
        assertTrue(failed.reason.startsWith("无损转换失败"))
        // A failed conversion leaves nothing in the cache.
        assertEquals(0L, repo.cacheSizeBytes())

        // Repaired on disk: the remembered failure holds until retryFailed is set.
        alac("broken.m4a")
        assertEquals(failed, repo.awaitReady(track))
        // With retryFailed, the repaired source converts.
        assertTrue(repo.awaitReady(track, retryFailed = true) is LosslessState.Ready)
        // A format other than ALAC is refused without converting.
        assertTrue(repo.awaitReady(track.copy(format = "flac")) is LosslessState.Failed)
    }

    @Test
    fun chargingOnlyHoldsTheQueueUntilTheDeviceCharges() = runBlocking {
        val track = insert(alac("song.m4a"))
        settings.setChargingOnlyLosslessConversion(true)
        charging = false

        repo.enqueueAll()
        // Charging-only is on and the device is not charging, so enqueueAll leaves the track
        // unconverted.
        assertNull(db.trackDao().getById(track.id)!!.cachePath)

        charging = true
        repo.enqueueAll()
        // By the time the second enqueueAll returns, it has finished converting, so the path is
        // already set.
        assertFlac(File(db.trackDao().getById(track.id)!!.cachePath!!))
    }
}
