package com.fenberex.kood.music.player.ui.settings

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.fenberex.kood.music.player.AppContainer
import com.fenberex.kood.music.player.data.db.TrackDao
import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.data.documents.SafDocumentTree
import com.fenberex.kood.music.player.data.lossless.LosslessCacheRepository
import com.fenberex.kood.music.player.data.scan.AudioProbe
import com.fenberex.kood.music.player.data.scan.LibraryScanner
import com.fenberex.kood.music.player.data.scan.ScanProgress
import com.fenberex.kood.music.player.data.settings.SettingsRepository
import com.fenberex.kood.music.player.data.tag.TagReader
import com.fenberex.kood.music.player.playback.PlaybackSnapshot
import com.fenberex.kood.music.player.playback.shuffle.SkipTracker
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * 设置页数据：扫描进度、歌曲数、无损缓存大小与当前曲目，以及重新扫描和各项清理。
 */
class SettingsViewModel(
    private val settings: SettingsRepository,
    private val scanner: LibraryScanner,
    private val trackDao: TrackDao,
    private val losslessCache: LosslessCacheRepository,
    private val skipTracker: SkipTracker,
    snapshot: Flow<PlaybackSnapshot>,
) : ViewModel() {
    private val _scanProgress = MutableStateFlow<ScanProgress>(ScanProgress.Idle)
    val scanProgress: StateFlow<ScanProgress> = _scanProgress.asStateFlow()

    val songCount: StateFlow<Int> = trackDao.observeSongCount()
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    private val _cacheSizeBytes = MutableStateFlow(0L)
    val cacheSizeBytes: StateFlow<Long> = _cacheSizeBytes.asStateFlow()

    /** 正在播放的曲目在曲库中的行；没有播放或不在曲库中时为 null。 */
    val currentTrack: StateFlow<TrackEntity?> = snapshot
        .map { it.currentTrackId }
        .distinctUntilChanged()
        .map { id -> id?.let { trackDao.getById(it) } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    init {
        viewModelScope.launch { refreshCacheSize() }
    }

    /** 扫描已保存的音乐文件夹；尚未选择文件夹时什么也不做。 */
    fun rescan() {
        viewModelScope.launch {
            val treeUri = settings.musicTreeUri.first() ?: return@launch
            scanner.scan(Uri.parse(treeUri)).collect { _scanProgress.value = it }
        }
    }

    suspend fun clearLosslessCache(): Boolean {
        val cleared = succeeded { losslessCache.clear() }
        refreshCacheSize()
        return cleared
    }

    suspend fun clearSkipRecords(): Boolean = succeeded { skipTracker.clearAll() }

    fun acknowledgeBackgroundGuide() {
        viewModelScope.launch { settings.setBackgroundGuideAcknowledged() }
    }

    private suspend fun refreshCacheSize() {
        _cacheSizeBytes.value = runCatching { losslessCache.cacheSizeBytes() }.getOrDefault(_cacheSizeBytes.value)
    }

    private suspend fun succeeded(block: suspend () -> Unit): Boolean = try {
        block()
        true
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        false
    }

    companion object {
        fun factory(container: AppContainer): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                val trackDao = container.database.trackDao()
                val scanner = LibraryScanner(
                    tree = SafDocumentTree(container.appContext.contentResolver),
                    access = container.safDocumentAccess,
                    tagReader = TagReader(container.safDocumentAccess, Json { ignoreUnknownKeys = true }),
                    audioProbe = AudioProbe(container.appContext),
                    coverCache = container.coverCache,
                    trackDao = trackDao,
                    excludeShortSeconds = { container.settings.excludeShortSeconds.first() },
                )
                return SettingsViewModel(
                    container.settings,
                    scanner,
                    trackDao,
                    container.losslessCache,
                    container.skipTracker,
                    container.playbackConnection.snapshot,
                ) as T
            }
        }
    }
}
