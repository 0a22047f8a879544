package com.fenberex.kood.music.player.playback

import android.content.ComponentName
import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.data.lossless.LosslessCacheRepository
import com.fenberex.kood.music.player.data.lossless.LosslessState
import com.fenberex.kood.music.player.data.repository.LibraryRepository
import com.fenberex.kood.music.player.data.repository.PlaylistRepository
import com.fenberex.kood.music.player.data.repository.QueueRepository
import com.fenberex.kood.music.player.data.settings.SettingsRepository
import com.fenberex.kood.music.player.playback.service.PlaybackService
import com.fenberex.kood.music.player.playback.shuffle.SkipTracker
import com.google.common.util.concurrent.MoreExecutors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Client side of [PlaybackService]: one [MediaController] for the whole app, its state as
 * [snapshot]/[playMode]/[preparation], and the queue and transport actions. The controller is only
 * touched on the main thread.
 */
class PlaybackConnection(
    private val context: Context,
    private val settings: SettingsRepository,
    private val queueRepository: QueueRepository,
    private val libraryRepository: LibraryRepository,
    private val playlistRepository: PlaylistRepository,
    private val losslessCache: LosslessCacheRepository,
    val mediaItemFactory: MediaItemFactory,
    val skipTracker: SkipTracker?,
) {
    /** The connected controller; null before [connect]. */
    var controller: MediaController? = null
        private set

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val connectMutex = Mutex()
    private var pendingPlay: Job? = null
    private var ticker: Job? = null

    /** The queue whose start track failed to prepare, for [retryPlayPreparation]. */
    private var failedRequest: Pair<List<TrackEntity>, Int>? = null

    private val _snapshot = MutableStateFlow(PlaybackSnapshot.EMPTY)
    val snapshot: StateFlow<PlaybackSnapshot> = _snapshot.asStateFlow()

    private val _playMode = MutableStateFlow(PlayMode.SEQUENTIAL)
    val playMode: StateFlow<PlayMode> = _playMode.asStateFlow()

    private val _preparation = MutableStateFlow<PreparationState>(PreparationState.Idle)
    val preparation: StateFlow<PreparationState> = _preparation.asStateFlow()

    private val listener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) = updateSnapshot()
    }

    /**
     * Connects to the service once (again after a lost connection), then restores the saved queue
     * unless playback already has one.
     */
    suspend fun connect(): Unit = withContext(Dispatchers.Main.immediate) {
        connectMutex.withLock {
            if (controller?.isConnected == true) return@withLock
            controller?.release()
            val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
            val future = MediaController.Builder(context, token).buildAsync()
            val newController = suspendCancellableCoroutine<MediaController> { cont ->
                future.addListener(AwaitControllerRunnable(cont, future), MoreExecutors.directExecutor())
                cont.invokeOnCancellation(ReleaseControllerOnCancel(future))
            }
            controller = newController
            newController.addListener(listener)
            updateSnapshot()
            if (ticker == null) {
                // The position has no event of its own, so the snapshot is refreshed on a tick.
                ticker = scope.launch {
                    while (true) {
                        delay(SNAPSHOT_TICK_MS)
                        updateSnapshot()
                    }
                }
            }
            val restored = loadRestoredPlayback(queueRepository, settings, libraryRepository)
            applyRestoredQueue(newController, restored)
        }
    }

    /** Plays [tracks] from [startIndex]; a newer call cancels one still being set up. */
    fun playQueueLatest(tracks: List<TrackEntity>, startIndex: Int) {
        val previous = pendingPlay
        pendingPlay = scope.launch { playQueueLatest(previous, tracks, startIndex) }
    }

    /**
     * Replaces the queue with the queueable [tracks] and plays from the track at [startIndex] (or
     * the next queueable one). A start track that only plays from the lossless cache is converted
     * first, shown through [preparation].
     */
    suspend fun playQueue(tracks: List<TrackEntity>, startIndex: Int, retryFailed: Boolean = false) {
        val start = clampQueueStartIndex(startIndex, tracks.size)
        val queue = tracks.filter { it.isQueueable() }
        if (queue.isEmpty()) return
        val index = clampQueueStartIndex(tracks.take(start).count { it.isQueueable() }, queue.size)
        val startTrack = queue[index]
        if (!startTrack.isPlayable && withContext(Dispatchers.IO) { loadCachedFile(losslessCache, startTrack) } == null) {
            _preparation.value = PreparationState.Preparing(startTrack)
            val state = losslessCache.awaitReady(startTrack, retryFailed)
            if (state !is LosslessState.Ready) {
                failedRequest = tracks to startIndex
                _preparation.value = PreparationState.Failed(startTrack, (state as? LosslessState.Failed)?.reason.orEmpty())
                return
            }
        }
        failedRequest = null
        _preparation.value = PreparationState.Idle
        val items = withContext(Dispatchers.IO) { buildMediaItems(queue) }
        withContext(Dispatchers.Main.immediate) {
            val c = controller ?: return@withContext
            val outgoing = currentOutgoingTrack()
            PlayQueueAction(items, index)(c)
            if (outgoing?.id != null && outgoing.id != startTrack.id) recordLibraryTapSkip(outgoing.id, outgoing)
        }
    }

    /** Plays again the queue whose start track failed to prepare, retrying the conversion. */
    suspend fun retryPlayPreparation() {
        val (tracks, startIndex) = failedRequest ?: return
        playQueue(tracks, startIndex, retryFailed = true)
    }

    fun applyPlayMode(controller: MediaController, mode: PlayMode) {
        controller.repeatMode = repeatModeOf(mode)
        controller.shuffleModeEnabled = shuffleEnabledOf(mode)
    }

    fun togglePlayPause() = perform(TogglePlayPauseAction)

    fun next() = perform(SeekToNextAction)

    fun previous() = perform(SeekToPreviousAction)

    fun pause() = perform { it.pause() }

    fun seekTo(positionMs: Long) = perform { SeekToAction(clampPositionMs(positionMs, it.duration))(it) }

    fun cyclePlayMode() = perform { applyPlayMode(it, playModeOf(it.repeatMode, it.shuffleModeEnabled).next()) }

    fun jumpToQueueItem(index: Int) = perform(JumpToQueueItemAction(index))

    fun removeQueueItem(index: Int) = perform(RemoveQueueItemAction(index))

    fun moveQueueItem(from: Int, to: Int) = perform(MoveQueueItemAction(from, to))

    fun clearQueue() = perform(ClearQueueAction)

    /** Saves the current queue as a new playlist named [name]. */
    suspend fun saveQueueAsPlaylist(name: String) {
        val id = playlistRepository.create(name)
        playlistRepository.addTracks(id, snapshot.value.queue.filter { it > 0L })
    }

    private fun perform(action: (MediaController) -> Unit) {
        controller?.let(action)
    }

    private fun updateSnapshot() {
        val c = controller ?: return
        val metadata = c.mediaMetadata
        _snapshot.value = PlaybackSnapshot.from(
            isPlaying = c.isPlaying,
            positionMs = c.currentPosition,
            durationMs = c.duration,
            mediaId = c.currentMediaItem?.mediaId,
            title = metadata.title?.toString(),
            artist = metadata.artist?.toString(),
            queue = List(c.mediaItemCount) { c.getMediaItemAt(it).mediaId.toLongOrNull() ?: 0L },
            currentIndex = if (c.mediaItemCount == 0) -1 else c.currentMediaItemIndex,
        )
        _playMode.value = playModeOf(c.repeatMode, c.shuffleModeEnabled)
    }

    /** A saved queue read back for the service: its tracks, their items and where to start. */
    class RestoredPlayback(
        val tracks: List<TrackEntity>,
        val items: List<MediaItem>,
        val plan: RestorePlan?,
        val fallbackMode: PlayMode,
    )

    /** The track playing when another one is tapped; id null when the item has no track id. */
    data class OutgoingTrack(val id: Long?, val positionMs: Long, val durationMs: Long)

    private companion object {
        const val SNAPSHOT_TICK_MS = 500L
    }
}
