package com.fenberex.kood.music.player.playback.service

import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.ShuffleOrder
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.fenberex.kood.music.player.AppContainer
import com.fenberex.kood.music.player.KoodMusicApplication
import com.fenberex.kood.music.player.data.ape.ApeExtractorsFactory
import com.fenberex.kood.music.player.data.db.PlaybackStateEntity
import com.fenberex.kood.music.player.data.db.TrackShuffleInfo
import com.fenberex.kood.music.player.data.repository.QueueRepository
import com.fenberex.kood.music.player.playback.AbLoopController
import com.fenberex.kood.music.player.playback.PlayMode
import com.fenberex.kood.music.player.playback.playModeOf
import com.fenberex.kood.music.player.playback.dsp.EqAudioProcessor
import com.fenberex.kood.music.player.playback.shuffle.ShuffleCandidate
import com.fenberex.kood.music.player.playback.shuffle.SkipTracker
import com.fenberex.kood.music.player.playback.shuffle.WeightedShuffle
import com.fenberex.kood.music.player.playback.shuffle.WeightedShuffleOrder
import java.util.ArrayDeque
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.random.Random

/**
 * The [MediaSession] service that owns the player. On top of playback it persists the queue,
 * position and play mode, keeps the smart shuffle order up to date, polls the A-B loop, applies
 * the saved EQ config and reacts to the removal of audio outputs.
 *
 * Persist I/O runs off the main thread: every trigger only captures a snapshot and schedules a
 * debounced write on [persistScope], serialized by [persistMutex].
 */
class PlaybackService : MediaSessionService() {

    internal lateinit var container: AppContainer

    /** The player the [MediaSession] is built on; null before [onCreate] and after [onDestroy]. */
    internal var player: ExoPlayer? = null

    private var mediaSession: MediaSession? = null

    /** Background scope for persistence and database work; a failed child does not cancel its siblings. */
    private val persistScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val persistMutex = Mutex()
    private var debounceJob: Job? = null

    /** Periodic progress flush while playing. */
    private var progressFlushJob: Job? = null

    /** Latest captured playback state waiting to be written. */
    @Volatile
    private var pendingState: PersistedPlaybackState? = null

    /** Owns the A-B window; cleared when the current track changes. */
    private lateinit var abLoopController: AbLoopController

    /** mediaId of the track the A-B window belongs to; a different track clears the window. */
    private var abMediaId: String? = null

    /** Polls the A-B loop every [AB_POLL_INTERVAL_MS]. Cancelled in [onDestroy]. */
    private var abLoopJob: Job? = null

    private lateinit var queueRepository: QueueRepository

    /** The EQ processor in the audio chain. */
    private lateinit var eqAudioProcessor: EqAudioProcessor

    /** Records skips and completions for smart shuffle. */
    private lateinit var skipTracker: SkipTracker

    /** The currently applied engine permutation; retained so shuffle-repeat round wraps can reroll. */
    private var activeShuffleOrder: WeightedShuffleOrder? = null

    /** Re-entrancy guard; our own setShuffleOrder fires Player.Listener callbacks that must not recurse. */
    private var applyingShuffleOrder: Boolean = false

    /** The last timeline index seen, so a shuffle-repeat round wrap can be told apart from other moves. */
    private var lastMediaIndex: Int = -1

    /** Set when the app itself is intentionally changing the playlist, so the smart-shuffle listener does not penalize those internal moves as user skips. */
    internal var internalSkipInProgress: Boolean = false

    private val persistListener = object : Player.Listener {
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            val newMediaId: String? = mediaItem?.mediaId
            // A null item also clears the window. A transition to the same mediaId (for example
            // repeat-one) keeps it.
            if (newMediaId != abMediaId) {
                abMediaId = newMediaId
                abLoopController.clear()
            }
            // Count a finished track for the sleep timer, except for playlist changes and skips.
            if (mediaItem != null && reason != Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED &&
                    reason != Player.MEDIA_ITEM_TRANSITION_REASON_SEEK) {
                container.sleepTimer.onTrackFinished()
            }
            schedulePersist()
        }
        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            schedulePersist()
        }
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            schedulePersist()
        }
        override fun onPlaybackStateChanged(playbackState: Int) {
            // The end of playback also counts as a finished track for the sleep timer.
            if (playbackState == Player.STATE_ENDED) {
                container.sleepTimer.onTrackFinished()
            }
        }
        override fun onRepeatModeChanged(repeatMode: Int) {
            schedulePersist()
        }
        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
            schedulePersist()
        }
        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int,
        ) {
            schedulePersist()
        }
    }

    /**
     * Logs a playback error on a known track and hands it off to the background scope together
     * with the app container and the track id.
     */
    private val playbackErrorListener = object : Player.Listener {
        override fun onPlayerError(error: PlaybackException) {
            val failingPlayer = player ?: return
            val failingItem = failingPlayer.currentMediaItem ?: return
            val mediaId = failingItem.mediaId ?: return
            // Non-numeric media ids are not tracks from the library.
            val failingTrackId = mediaId.toLongOrNull() ?: return
            Log.w(
                TAG,
                "Playback error on track $failingTrackId (${error.errorCodeName})",
                error,
            )
            val appContainer = (application as KoodMusicApplication).container
            persistScope.launch {
                recoverFromPlaybackError(appContainer, error, this@PlaybackService, failingTrackId)
            }
        }
    }

    /**
     * Smart shuffle wiring:
     *  - **shuffle toggled**: rebuild the shuffle order.
     *  - **timeline change**: remember the current index and, while shuffling, rebuild the order
     *    unless the change came from applying our own order.
     *  - **media item transition**: while shuffling, reroll on a repeat transition or when an
     *    automatic transition wrapped around the end of the weighted order.
     *  - **position discontinuity**: feed [SkipTracker] with completions and user skips.
     */
    private val smartShuffleListener = object : Player.Listener {
        override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {
            refreshShuffleOrder()
        }

        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            val currentPlayer = player ?: return
            val currentIndex = currentPlayer.currentMediaItemIndex

            // Updated before the re-entrancy guard, so the index stays current even when the
            // change came from applying our own order.
            lastMediaIndex = currentIndex

            if (applyingShuffleOrder) return
            if (currentPlayer.shuffleModeEnabled) {
                refreshShuffleOrder()
            }
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            val currentPlayer = player ?: return
            val previousIndex = lastMediaIndex
            val nextIndex = currentPlayer.currentMediaItemIndex
            // Updated even while shuffle is off, so the index is already current when shuffle is
            // switched on.
            lastMediaIndex = nextIndex

            if (!currentPlayer.shuffleModeEnabled) {
                return
            }

            val isReplay = reason == Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT
            // With shuffle and repeat-all, a wrap from the end of the order back to its start
            // arrives as an AUTO transition. Rerolling here gives each round a fresh weighted
            // order.
            val isShuffleRoundWrap = reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO &&
                    isShuffleRoundWrap(previousIndex, nextIndex)

            if (isReplay || isShuffleRoundWrap) {
                refreshShuffleOrder()
            }
        }

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int,
        ) {
            recordPositionDiscontinuity(oldPosition, newPosition, reason)
        }
    }

    override fun onCreate() {
        super.onCreate()
        container = (application as KoodMusicApplication).container

        queueRepository = container.queueRepository
        eqAudioProcessor = container.eqAudioProcessor
        skipTracker = container.skipTracker
        abLoopController = container.abLoopController

        // Apply the saved EQ config if it can be read.
        persistScope.launch {
            val savedConfig = runCatching {
                container.eqSettingsRepository.currentConfig.first()
            }.getOrNull()
            if (savedConfig != null) eqAudioProcessor.setConfig(savedConfig)
        }

        val renderersFactory = EqRenderersFactory(this, eqAudioProcessor)
            .setEnableAudioFloatOutput(true)
        val newPlayer = ExoPlayer.Builder(this)
            .setRenderersFactory(renderersFactory)
            // APE files are read through the app's own extractors.
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(
                    this,
                    ApeExtractorsFactory(this),
                )
            )
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                /* handleAudioFocus = */ true,
            )
            // Output removal is handled by the device callback registered below.
            .setHandleAudioBecomingNoisy(false)
            .build().also {
                it.addListener(persistListener)
                it.addListener(playbackErrorListener)
                it.addListener(smartShuffleListener)
            }
        player = newPlayer
        mediaSession = MediaSession.Builder(this, newPlayer).build()
        registerDeviceRemovalCallback()
        startProgressFlushLoop()
        startAbLoopPolling()
    }

    /**
     * Registers an [AudioDeviceCallback] that reacts to the removal of Bluetooth or wired audio
     * outputs; it is unregistered in [onDestroy].
     */
    private fun registerDeviceRemovalCallback() {
        val am = getSystemService(AudioManager::class.java) ?: return
        val cb = object : AudioDeviceCallback() {
            override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
                handleAudioDevicesRemoved(removedDevices)
            }
        }
        // Callbacks arrive on the main looper, the thread where the player is read.
        am.registerAudioDeviceCallback(cb, mainHandler)
        audioManager = am
        deviceCallback = cb
    }

    private var audioManager: AudioManager? = null
    private var deviceCallback: AudioDeviceCallback? = null

    private fun handleAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) {
        val bluetoothRemoved = removed.any { it.type in BLUETOOTH_OUTPUT_TYPES }
        val wiredRemoved = removed.any { it.type in WIRED_OUTPUT_TYPES }
        if (!bluetoothRemoved && !wiredRemoved) return
        // Nothing to do when playback is not running.
        val currentPlayer = player ?: return
        // The removal of an output while paused is ignored.
        if (!currentPlayer.isPlaying) return
        persistScope.launch { pauseOnAudioDevicesRemoved(this@PlaybackService, bluetoothRemoved, wiredRemoved) }
    }

    override fun onDestroy() {
        val cb = deviceCallback
        if (cb != null) {
            audioManager?.unregisterAudioDeviceCallback(cb)
        }
        deviceCallback = null
        audioManager = null

        // Blocks already posted to mainHandler can still run after this; each of them returns
        // early once player is null.
        progressFlushJob?.cancel()
        progressFlushJob = null
        abLoopJob?.cancel()
        abLoopJob = null
        // Final flush of the latest playback state.
        flushPersist()
        // The player is released only after flushPersist, because captureState reads it.
        mediaSession?.run {
            player.release()
            release()
        }
        mediaSession = null
        player = null
        super.onDestroy()
    }

    /**
     * Every [PROGRESS_FLUSH_INTERVAL_MS], while playing, schedules a persist so the position stays
     * fresh during a long uninterrupted listen, and reports near-end progress. The player is only
     * touched on the main thread via [mainHandler].
     */
    private fun startProgressFlushLoop() {
        progressFlushJob = persistScope.launch {
            while (isActive) {
                // The delay comes first, so the first flush happens one interval after onCreate.
                delay(PROGRESS_FLUSH_INTERVAL_MS)
                mainHandler.post {
                    // By the time this runs the service may have been destroyed and the player
                    // nulled.
                    val currentPlayer = player ?: return@post
                    if (!currentPlayer.isPlaying) return@post
                    schedulePersist()
                    recordNearlyFinishedProgress(currentPlayer)
                }
            }
        }
    }

    /**
     * Polls the A-B loop every [AB_POLL_INTERVAL_MS]. The current position is always passed to
     * [AbLoopController.onPosition] on the main thread, so an A or B tap stamps it; while a window
     * is active and the player is playing, the player seeks to the returned position, if any.
     */
    private fun startAbLoopPolling() {
        abLoopJob = persistScope.launch {
            while (isActive) {
                delay(AB_POLL_INTERVAL_MS)
                mainHandler.post {
                    val currentPlayer = player ?: return@post
                    val wrap = abLoopController.onPosition(currentPlayer.currentPosition)
                    if (!currentPlayer.isPlaying) return@post
                    if (wrap != null) currentPlayer.seekTo(wrap)
                }
            }
        }
    }

    internal val mainHandler: Handler =
        Handler(Looper.getMainLooper())

    /**
     * Reports progress to the skip tracker once the current track has played at least 90% of its
     * duration, which resets its skip streak.
     */
    private fun recordNearlyFinishedProgress(currentPlayer: ExoPlayer) {
        val duration = currentPlayer.duration
        if (duration <= 0L) return
        val position = currentPlayer.currentPosition
        // Integer form of position >= 90% of duration, so no floating point is needed. Example:
        // duration 200000 and position 180000 give 1800000 vs 1800000, so progress is reported.
        if (10 * position < 9 * duration) return

        val mediaItem = currentPlayer.currentMediaItem ?: return
        val trackId = mediaItem.mediaId?.toLongOrNull()?.takeIf { it > UNKNOWN_TRACK_ID } ?: return
        persistScope.launch {
            try {
                skipTracker.onProgress(trackId, position, duration)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                Log.w(TAG, "Failed to reset a skip streak", e)
            }
        }
    }

    /**
     * Feeds the skip tracker from position discontinuities of a known track:
     *  - [Player.DISCONTINUITY_REASON_AUTO_TRANSITION]: the previous track played to its end, so
     *    its full stored duration is reported as progress.
     *  - [Player.DISCONTINUITY_REASON_SEEK] to another item: recorded as a user skip at the old
     *    position, unless the app itself is moving the playlist.
     * Other reasons are ignored.
     */
    private fun recordPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int,
    ) {
        val oldItem = oldPosition.mediaItem ?: return
        val oldId = oldItem.mediaId?.toLongOrNull()
            ?.takeIf { it > UNKNOWN_TRACK_ID } ?: return
        when (reason) {
            Player.DISCONTINUITY_REASON_AUTO_TRANSITION -> {
                // Item completed: report its stored duration; without one, nothing is recorded.
                persistScope.launch {
                    // The completed item is reported with position equal to its stored duration,
                    // so it counts as fully played.
                    val trustedDuration = trackDurationMs(oldId) ?: return@launch
                    try {
                        skipTracker.onProgress(oldId, trustedDuration, trustedDuration)
                    } catch (ce: CancellationException) {
                        throw ce
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed to reset a skip streak", e)
                    }
                }
            }
            Player.DISCONTINUITY_REASON_SEEK -> {
                // Moves made by the app itself are not user skips.
                if (internalSkipInProgress) return
                // Only a seek to another item counts as a skip.
                if (oldPosition.mediaItemIndex < 0) return
                if (newPosition.mediaItemIndex == oldPosition.mediaItemIndex) return
                // The position at the moment of the seek is what the skip is judged by.
                val frozenOldPosition = oldPosition.positionMs
                persistScope.launch {
                    val trustedDuration = trackDurationMs(oldId) ?: return@launch
                    try {
                        skipTracker.onUserSkip(
                            oldId,
                            frozenOldPosition,
                            trustedDuration,
                            System.currentTimeMillis(),
                        )
                    } catch (ce: CancellationException) {
                        throw ce
                    } catch (e: Exception) {
                        Log.w(TAG, "Failed to record a skip", e)
                    }
                }
            }
            else -> return
        }
    }

    /** Stored duration of [trackId], or null when it is unknown, not positive or cannot be read. */
    private suspend fun trackDurationMs(trackId: Long): Long? =
        try {
            // Zero or negative stored durations are treated as unknown, which keeps the tracker
            // away from division-like edge cases.
            container.database.trackDao().getById(trackId)?.durationMs?.takeIf { it > 0L }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            Log.w(TAG, "Failed to read the duration of track $trackId", e)
            null
        }

    /**
     * Rebuilds the shuffle order from the live queue and the stored shuffle statistics. Weights
     * are read on [persistScope]; the result is applied on the main thread only if the queue is
     * still the one the order was built for. With smart shuffle turned off, Media3's default
     * order is applied instead.
     *
     * The [applyingShuffleOrder] guard around [ExoPlayer.setShuffleOrder] keeps the listener
     * callbacks fired by applying the order from triggering another rebuild.
     */
    private fun refreshShuffleOrder() {
        // post always queues the rebuild, so it runs after the current listener dispatch returns
        // rather than inside it, and on the thread the player is used on.
        mainHandler.post { refreshShuffleOrderNow() }
    }

    private fun refreshShuffleOrderNow() {
        val currentPlayer = player ?: return
        val itemCount = currentPlayer.mediaItemCount
        if (itemCount == 0) {
            // Also clears the retained order, so a later round-wrap check cannot use indices from
            // an earlier queue.
            activeShuffleOrder = null
            return
        }
        if (!currentPlayer.shuffleModeEnabled) {
            applyDefaultShuffleOrder(currentPlayer, itemCount)
            return
        }
        val snapshotMediaIds = mediaIdsOf(currentPlayer)
        // Aligned with the timeline; null marks an item without a usable id.
        val trackIds = snapshotMediaIds.map { it!!.toLongOrNull()?.takeIf { id -> id > UNKNOWN_TRACK_ID } }
        persistScope.launch {
            val smartEnabled = try {
                container.settings.smartShuffleEnabled.first()
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                Log.w(TAG, "Failed to read the smart shuffle setting", e)
                // If the setting cannot be read, smart shuffle stays on.
                true
            }
            if (!smartEnabled) {
                mainHandler.post {
                    val livePlayer = player ?: return@post
                    if (!livePlayer.shuffleModeEnabled) return@post
                    if (livePlayer.mediaItemCount != itemCount) return@post
                    // The queue may have changed while the setting was read; the count check is
                    // cheaper and runs before the full id comparison.
                    if (mediaIdsOf(livePlayer) != snapshotMediaIds) return@post
                    applyDefaultShuffleOrder(livePlayer, itemCount)
                }
                return@launch
            }
            val distinctIds = trackIds.filterNotNull().distinct()
            // With no known ids, no database query is made.
            val infoById = if (distinctIds.isEmpty()) emptyMap()
            else {
                try {
                    container.database.trackDao().shuffleInfoFor(distinctIds)
                        .associateBy { it.trackId }
                } catch (ce: CancellationException) {
                    throw ce
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to read shuffle weights", e)
                    // If the weights cannot be read, every candidate is shuffled without
                    // statistics.
                    emptyMap()
                }
            }
            val indices = buildWeightedPermutation(trackIds, infoById)
            mainHandler.post {
                val livePlayer = player ?: return@post
                if (!livePlayer.shuffleModeEnabled) return@post
                if (livePlayer.mediaItemCount != itemCount) return@post
                // The queue changed while the weights were read; the order no longer fits it.
                if (mediaIdsOf(livePlayer) != snapshotMediaIds) return@post
                // Stored before applying, so callbacks fired during setShuffleOrder already see
                // the new order.
                val order = WeightedShuffleOrder(indices)
                activeShuffleOrder = order
                applyShuffleOrder(livePlayer, order)
            }
        }
    }

    private fun buildWeightedPermutation(
        trackIds: List<Long?>,
        infoById: Map<Long, TrackShuffleInfo>,
    ): IntArray {
        // Duplicate or missing ids get no shuffle statistics.
        val idCounts = trackIds.filterNotNull().groupingBy { it }.eachCount()
        val candidates = trackIds.map { id ->
            val info = if (id != null && idCounts[id] == 1) infoById[id] else null
            ShuffleCandidate(
                trackId = id ?: UNKNOWN_TRACK_ID,
                isFavorite = info?.isFavorite ?: false,
                skipStreak = info?.skipStreak ?: 0,
                lastSkippedAt = info?.lastSkippedAt,
            )
        }
        val orderedIds =
            WeightedShuffle.order(candidates, System.currentTimeMillis(), Random)
        // Resolve the engine's id permutation back to media-item indices: each id maps to the
        // queue of item indices carrying it, so the Nth occurrence of id X picks up the Nth
        // remaining index of X.
        val positionsById = HashMap<Long, ArrayDeque<Int>>()
        candidates.forEachIndexed { index, candidate ->
            positionsById.getOrPut(candidate.trackId) { ArrayDeque() }.addLast(index)
        }
        val indices = IntArray(candidates.size)
        for (position in indices.indices) {
            // Maps the engine's id order back to item indices. Example: ids [5, 0, 5, 7] give
            // 5→[0, 2], 0→[1], 7→[3]; an engine order [7, 5, 0, 5] becomes [3, 0, 1, 2]. Every id
            // the engine returns must occur in the candidates at least as often as it does in the
            // result; otherwise getValue or removeFirst throws NoSuchElementException.
            indices[position] = positionsById.getValue(orderedIds[position]).removeFirst()
        }
        return indices
    }

    private fun applyDefaultShuffleOrder(
        currentPlayer: ExoPlayer,
        itemCount: Int,
    ) {
        // Without a retained weighted order, isShuffleRoundWrap always returns false.
        activeShuffleOrder = null
        applyShuffleOrder(currentPlayer, ShuffleOrder.DefaultShuffleOrder(itemCount))
    }

    private fun applyShuffleOrder(currentPlayer: ExoPlayer, shuffleOrder: ShuffleOrder) {
        // The flag is only touched on the main thread. It is reset in finally so a failed apply
        // cannot leave rebuilds blocked.
        applyingShuffleOrder = true
        try {
            currentPlayer.setShuffleOrder(shuffleOrder)
        } catch (e: Exception) {
            // An order that does not fit the live timeline must not crash the service.
            Log.w(TAG, "Failed to apply the shuffle order", e)
        } finally {
            applyingShuffleOrder = false
        }
    }

    private fun isShuffleRoundWrap(previousIndex: Int, currentIndex: Int): Boolean {
        val shuffleOrder = activeShuffleOrder ?: return false
        // The retained order can be shorter than the live timeline after a queue change, so
        // indices outside it are rejected before getNextIndex is called.
        if (previousIndex < 0 || previousIndex >= shuffleOrder.length) return false
        if (currentIndex < 0 || currentIndex >= shuffleOrder.length) return false
        // A round wrap means the previous item was the last one in the order (getNextIndex returns
        // C.INDEX_UNSET) and playback landed on its first item, as repeat-all does after a full
        // round.
        return shuffleOrder.getNextIndex(previousIndex) == C.INDEX_UNSET &&
            currentIndex == shuffleOrder.firstIndex
    }

    private fun mediaIdsOf(currentPlayer: ExoPlayer): List<String?> {
        val itemCount = currentPlayer.mediaItemCount
        return List(itemCount) { currentPlayer.getMediaItemAt(it).mediaId }
    }

    /**
     * Captures the current state as [pendingState] and schedules a persist after
     * [PERSIST_DEBOUNCE_MS], replacing any persist still waiting. Nothing is scheduled while the
     * player is missing or has no media items.
     */
    private fun schedulePersist() {
        val snapshot = this.captureState() ?: return
        // The snapshot is taken now, on the thread the player runs on. The IO write only reads
        // this copy. Example: three callbacks within 500 ms cancel the first two jobs during their
        // delay, and only the last snapshot is written.
        pendingState = snapshot
        debounceJob?.cancel()
        debounceJob = persistScope.launch {
            delay(PERSIST_DEBOUNCE_MS)
            persistSafely()
        }
    }

    /**
     * In-memory snapshot of the queue (unknown ids as [UNKNOWN_TRACK_ID]), current index,
     * position and play mode.
     */
    private fun captureState(): PersistedPlaybackState? {
        val currentPlayer = player ?: return null
        val itemCount = currentPlayer.mediaItemCount
        if (itemCount == 0) return null
        val queue = (0 until itemCount).map { index ->
            currentPlayer.getMediaItemAt(index).mediaId.toLongOrNull() ?: UNKNOWN_TRACK_ID
        }
        // currentPosition is clamped so the saved position is never negative.
        val position = currentPlayer.currentPosition.coerceAtLeast(0L)
        return PersistedPlaybackState(
            queue = queue,
            currentIndex = currentPlayer.currentMediaItemIndex,
            positionMs = position,
            playMode = playModeOf(currentPlayer.repeatMode, currentPlayer.shuffleModeEnabled),
        )
    }

    /** Cancels the debounce and writes the latest state right away on [persistScope]. */
    private fun flushPersist() {
        debounceJob?.cancel()
        val snapshot = captureState()
        // With no media items, the last captured state is still written.
        if (snapshot != null) pendingState = snapshot
        if (pendingState == null) return
        persistScope.launch { persistSafely() }
    }

    /** Runs [persistPending], logging failures other than cancellation. */
    private suspend fun persistSafely() {
        try {
            persistPending()
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            Log.w(TAG, "Failed to persist playback state", e)
        }
    }

    /**
     * Writes [pendingState] through [QueueRepository] under [persistMutex]: the queue of known
     * track ids with the index of the current track in it, then the current track, position and
     * play mode.
     */
    private suspend fun persistPending() {
        val snapshot = pendingState ?: return
        // The debounced write and flushPersist both run on Dispatchers.IO and could overlap; the
        // mutex keeps the two repository writes of one snapshot together.
        persistMutex.withLock {
            // Unknown ids (0) and non-positive parsed ids are dropped, so the saved queue can be
            // shorter than the timeline.
            val persistedQueue = snapshot.queue.filter { it > UNKNOWN_TRACK_ID }
            // A queue without known tracks is never written, so it cannot clear the saved queue.
            if (persistedQueue.isEmpty()) return
            // Remaps the current index into the filtered queue. Example: queue [0, 12, 0, 34] with
            // currentIndex 3 is saved as [12, 34] with index 1. An unknown current track saves a
            // null id and index -1. With a duplicated id, indexOf picks its first occurrence: [12,
            // 34, 12] at index 2 saves index 0.
            val currentTrackId = snapshot.queue.getOrNull(snapshot.currentIndex)
                ?.takeIf { it > UNKNOWN_TRACK_ID }
            val currentTrackPersistedIndex = currentTrackId?.let {
                persistedQueue.indexOf(it).takeIf { idx -> idx >= 0 }
            } ?: -1
            queueRepository.saveQueue(persistedQueue, currentTrackPersistedIndex)
            queueRepository.saveState(
                PlaybackStateEntity(
                    currentTrackId = currentTrackId,
                    positionMs = snapshot.positionMs.coerceAtLeast(0L),
                    playMode = snapshot.playMode.name,
                ),
            )
        }
    }

    /**
     * Renders a [PlaybackException] as short text. When the cause is an
     * [AudioSink.InitializationException], the lines list the error code, the matched
     * `AudioTrack` config, the source format and the underlying cause; otherwise the error code is
     * followed by the cause message, if there is one.
     */
    internal fun describePlaybackError(error: PlaybackException): String {
        val audioSinkInit = (error.cause as? AudioSink.InitializationException)
        if (audioSinkInit != null) {
            val fmt = audioSinkInit.format
            val encoding = when (fmt.pcmEncoding) {
                C.ENCODING_PCM_16BIT -> "16-bit"
                C.ENCODING_PCM_24BIT -> "24-bit"
                C.ENCODING_PCM_32BIT -> "32-bit"
                C.ENCODING_PCM_FLOAT -> "float"
                else -> "encoding=${fmt.pcmEncoding}"
            }
            // A null message is matched as empty text, so it just finds no config. find returns
            // null when nothing matches, and listOfNotNull then drops the line.
            val hwConfig = AUDIO_TRACK_CONFIG.find(audioSinkInit.message ?: "")?.value
            val firstCause = audioSinkInit.cause?.let { "${it.javaClass.simpleName}: ${it.message ?: ""}" }
            // Example output: the error code name, the config text, "source 44100 Hz / 2 ch /
            // 16-bit", then the cause class and message.
            val lines = listOfNotNull(
                error.errorCodeName,
                hwConfig,
                "source ${fmt.sampleRate} Hz / ${fmt.channelCount} ch / $encoding",
                firstCause,
            )
            return lines.joinToString("\n")
        }
        // The cause is cut to 160 characters before the blank check.
        val cause = error.cause?.message?.take(MAX_TOAST_CAUSE_LENGTH)
        return if (cause.isNullOrBlank()) {
            error.errorCodeName
        } else {
            "${error.errorCodeName}\n$cause"
        }
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
        mediaSession

    /**
     * queue is index-aligned with the player timeline and uses UNKNOWN_TRACK_ID for items without
     * a numeric id. currentIndex refers to that unfiltered queue.
     */
    private data class PersistedPlaybackState(
        val queue: List<Long>,
        val currentIndex: Int,
        val positionMs: Long,
        val playMode: PlayMode,
    )

    companion object {
        private const val TAG = "PlaybackService"

        /** Debounce window for a flurry of Player callbacks (e.g. skip-skip-skip). */
        private const val PERSIST_DEBOUNCE_MS = 500L

        /**
         * Progress flush interval while playing. Covers an uninterrupted long listen where none of
         * the discrete persist triggers fire.
         */
        private const val PROGRESS_FLUSH_INTERVAL_MS = 10_000L

        /** Cap on the appended cause message length so the error text stays legible. */
        private const val MAX_TOAST_CAUSE_LENGTH = 160

        /** Poll interval of the A-B loop. */
        private const val AB_POLL_INTERVAL_MS = 200L

        /** Track id used for media items without a numeric id. */
        private const val UNKNOWN_TRACK_ID = 0L

        /**
         * Matches `Config(<sample rate>, <encoding>, <buffer size>)` in an audio sink message for
         * [describePlaybackError]; the middle value may be negative.
         */
        private val AUDIO_TRACK_CONFIG = Regex("""Config\((\d+), -?\d+, \d+\)""")

        /** Bluetooth output device types whose removal is handled. */
        private val BLUETOOTH_OUTPUT_TYPES: Set<Int> = setOf(
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_BLE_HEADSET,
            AudioDeviceInfo.TYPE_BLE_SPEAKER,
        )

        /** Wired and USB output device types whose removal is handled. */
        private val WIRED_OUTPUT_TYPES: Set<Int> = setOf(
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_USB_DEVICE,
            AudioDeviceInfo.TYPE_USB_HEADSET,
        )
    }
}
