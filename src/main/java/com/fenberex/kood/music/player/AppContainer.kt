/*
 * Builds the app's shared objects by hand as lazy singletons. Each one is created on first access,
 * so construction order follows use and services that are never touched are never built. The
 * repositories share one Room database through its DAOs, and both settings repositories share one
 * DataStore. The playback connection, lossless cache and sleep timer are composed from these.
 */
package com.fenberex.kood.music.player

import android.content.Context
import android.os.BatteryManager
import androidx.datastore.preferences.preferencesDataStore
import com.fenberex.kood.music.player.ai.AiMetadataClient
import com.fenberex.kood.music.player.data.db.KoodDatabase
import com.fenberex.kood.music.player.data.documents.SafDocumentAccess
import com.fenberex.kood.music.player.data.lossless.FfmpegLosslessConverter
import com.fenberex.kood.music.player.data.lossless.LosslessCacheRepository
import com.fenberex.kood.music.player.data.lyrics.LyricsRepository
import com.fenberex.kood.music.player.data.repository.LibraryRepository
import com.fenberex.kood.music.player.data.repository.PlaylistRepository
import com.fenberex.kood.music.player.data.repository.QueueRepository
import com.fenberex.kood.music.player.data.scan.CoverCache
import com.fenberex.kood.music.player.data.settings.EqSettingsRepository
import com.fenberex.kood.music.player.data.settings.SettingsRepository
import com.fenberex.kood.music.player.data.tag.NativeTagBridge
import com.fenberex.kood.music.player.data.tag.TagEditor
import com.fenberex.kood.music.player.data.tag.TagReader
import com.fenberex.kood.music.player.playback.AbLoopController
import com.fenberex.kood.music.player.playback.MediaItemFactory
import com.fenberex.kood.music.player.playback.PlaybackConnection
import com.fenberex.kood.music.player.playback.dsp.EqAudioProcessor
import com.fenberex.kood.music.player.playback.shuffle.SkipTracker
import com.fenberex.kood.music.player.playback.timer.SleepTimer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

/**
 * Declared at top level so every access returns the same DataStore for the "settings" file, since
 * DataStore allows only one active instance per file in a process.
 */
private val Context.settingsDataStore by preferencesDataStore(name = "settings")

/**
 * 手动依赖容器
 */
class AppContainer(private val context: Context) {
    val settings by lazy { SettingsRepository(context.settingsDataStore) }
    // The eq_* keys share the settings file without colliding with its other keys.
    val eqSettingsRepository by lazy { EqSettingsRepository(context.settingsDataStore) }
    // One instance: the service's audio sink and the equalizer screen must drive the same one.
    val eqAudioProcessor by lazy { EqAudioProcessor() }
    // The Application also puts Coil's disk cache in a "coil" subfolder of this directory.
    val coverCacheDir: File by lazy { File(context.filesDir, "covers") }
    val coverCache: CoverCache by lazy { CoverCache(coverCacheDir) }
    val appContext: Context by lazy { context.applicationContext }
    // Every DAO below comes from this one instance, so all repositories and trackers see the same
    // tables.
    val database: KoodDatabase by lazy { KoodDatabase.build(context) }
    val libraryRepository by lazy { LibraryRepository(database.trackDao()) }
    val playlistRepository by lazy { PlaylistRepository(database.playlistDao(), database.trackDao()) }
    val queueRepository by lazy { QueueRepository(database.queueDao(), database.playbackStateDao()) }
    // Shared by the lossless cache, the lyrics repository, its tag reader and the tag editor.
    val safDocumentAccess by lazy { SafDocumentAccess(context.contentResolver) }
    // Converted copies are written under cacheDir/lossless. The charging lambda reads the battery
    // state on every call, not once here, and a missing BatteryManager counts as not charging.
    val losslessCache by lazy {
        LosslessCacheRepository(
            converter = FfmpegLosslessConverter(File(context.cacheDir, "lossless")),
            access = safDocumentAccess,
            trackDao = database.trackDao(),
            settings = settings,
            isCharging = { context.getSystemService(BatteryManager::class.java)?.isCharging == true },
        )
    }
    val lyricsRepository by lazy {
        LyricsRepository(
            safDocumentAccess,
            TagReader(safDocumentAccess, Json { ignoreUnknownKeys = true }),
            database.trackDao(),
        )
    }
    val skipTracker by lazy { SkipTracker(database.trackDao()) }
    val abLoopController by lazy { AbLoopController() }
    // The factory's cacheFileFor is a bound reference to losslessCache, so building the connection
    // also builds that cache and its converter.
    val playbackConnection by lazy {
        PlaybackConnection(
            appContext, settings, queueRepository, libraryRepository, playlistRepository, losslessCache,
            MediaItemFactory(coverCache, cacheFileFor = losslessCache::cachedFile),
            skipTracker,
        )
    }
    // Fades and pauses through the controller, on the main thread the controller lives on.
    val sleepTimer by lazy {
        // The SupervisorJob scope is never cancelled here, so it lives as long as the container,
        // and one failed job does not cancel the others. With no connected controller, both volume
        // writes are skipped, but pause() is still called.
        SleepTimer(
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
            now = System::currentTimeMillis,
            onFadeStep = { volume -> playbackConnection.controller?.volume = volume },
            onFinish = {
                playbackConnection.pause()
                // A fade leaves the volume at 0; the next play starts at full volume.
                playbackConnection.controller?.volume = 1f
            },
        )
    }
    val tagEditor by lazy {
        TagEditor(
            safDocumentAccess,
            NativeTagBridge(Json { ignoreUnknownKeys = true }),
            coverCache,
            database.trackDao(),
            File(context.cacheDir, "tag-edit"),
        )
    }
    // The client derives its own OkHttpClient with timeouts from this one and uses the default
    // Json instance.
    val aiMetadataClient by lazy { AiMetadataClient(OkHttpClient(), Json) }
}
