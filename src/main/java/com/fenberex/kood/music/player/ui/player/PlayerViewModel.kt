/*
 * Exposes playback state to the player screen and forwards user actions to the playback
 * connection, lyrics store, playlist store, A-B loop controller and sleep timer. The current track
 * and the queue are derived by combining the library's song list with the track ids in the
 * playback snapshot, and lyrics are derived from the current track. Most playback commands go
 * through runConnected, which first tries to connect and then runs the action in viewModelScope,
 * ignoring failures of either step. Derived flows start eagerly, so they are collected for as long
 * as the view model lives.
 */
package com.fenberex.kood.music.player.ui.player

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.fenberex.kood.music.player.AppContainer
import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.data.lyrics.Lyrics
import com.fenberex.kood.music.player.data.lyrics.LyricsRepository
import com.fenberex.kood.music.player.data.repository.LibraryRepository
import com.fenberex.kood.music.player.data.repository.PlaylistRepository
import com.fenberex.kood.music.player.playback.AbLoopController
import com.fenberex.kood.music.player.playback.AbState
import com.fenberex.kood.music.player.playback.PlayMode
import com.fenberex.kood.music.player.playback.PlaybackConnection
import com.fenberex.kood.music.player.playback.PlaybackSnapshot
import com.fenberex.kood.music.player.playback.PreparationState
import com.fenberex.kood.music.player.playback.timer.SleepTimer
import com.fenberex.kood.music.player.playback.timer.SleepTimerState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PlayerViewModel(container: AppContainer) : ViewModel() {
  private val playbackConnection: PlaybackConnection = container.playbackConnection
  private val library: LibraryRepository = container.libraryRepository
  private val playlistRepository: PlaylistRepository = container.playlistRepository
  internal val lyricsRepository: LyricsRepository = container.lyricsRepository
  private val abLoopController: AbLoopController = container.abLoopController
  private val sleepTimer: SleepTimer = container.sleepTimer
  /**
   * Holds 16 until the settings flow emits its first value.
   */
  val lyricsFontSize: StateFlow<Int> = container.settings.lyricsFontSize
    .stateIn(viewModelScope, SharingStarted.Eagerly, 16)

  val snapshot: StateFlow<PlaybackSnapshot> = playbackConnection.snapshot
  /**
   * Re-evaluates whenever the song list or the snapshot emits. For example, with songs 1, 2 and 3
   * and current id 2, the result is song 2; if song 2 is later removed from the library, the
   * result becomes null.
   */
  val currentTrack: StateFlow<TrackEntity?> =
    combine(
      library.observeSongs(),
      playbackConnection.snapshot,
    ) { songs, snapshot ->
      songs.firstOrNull { it.id == snapshot.currentTrackId }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

  val queueTracks: StateFlow<List<TrackEntity>> =
    combine(
      library.observeSongs(),
      playbackConnection.snapshot,
    ) { songs, snapshot ->
      val songsById = songs.associateBy { it.id }
      // Queue ids with no matching library song are dropped. For example, a queue of 5, 9, 7 where
      // song 9 is missing gives two tracks, 5 and 7.
      snapshot.queue.mapNotNull { songsById[it] }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

  // Lyrics are only reloaded when the current track or its lyric offset changes
  val lyrics: StateFlow<Lyrics?> =
    currentTrack.distinctUntilChanged { old, new -> old?.id == new?.id && old?.lyricOffsetMs == new?.lyricOffsetMs }
      .map { track -> track?.let { lyricsRepository.load(it) } }
      .stateIn(viewModelScope, SharingStarted.Eagerly, null)
  val playMode: StateFlow<PlayMode> = playbackConnection.playMode
  val preparation: StateFlow<PreparationState> = playbackConnection.preparation
  val abState: StateFlow<AbState> = abLoopController.state
  val sleepTimerState: StateFlow<SleepTimerState> = sleepTimer.state

  private val _viewMode = MutableStateFlow(PlayerViewMode.COVER)
  val viewMode: StateFlow<PlayerViewMode> = _viewMode.asStateFlow()

  init {
    // A connect attempt starts as soon as the view model exists. If it fails, it is ignored,
    // because each command tries to connect again before it runs.
    viewModelScope.launch { runCatching { playbackConnection.connect() } }
  }

  fun toggleViewMode() {
    _viewMode.value = when (_viewMode.value) {
      PlayerViewMode.COVER -> PlayerViewMode.LYRICS
      PlayerViewMode.LYRICS -> PlayerViewMode.COVER
    }
  }

  fun toggleFavorite() {
    // Does nothing when no track is current. The track is read now, so a track change before the
    // coroutine runs does not change which track is toggled.
    val track = currentTrack.value ?: return
    viewModelScope.launch {
      runCatching { playlistRepository.toggleFavorite(track.id) }
    }
  }

  fun adjustLyricOffset(deltaMs: Long) {
    val track = currentTrack.value ?: return
    viewModelScope.launch {
      // Once the stored offset changes, the lyrics flow reloads only if the current track re-emits
      // with a different lyricOffsetMs.
      try {
        lyricsRepository.adjustOffset(track.id, deltaMs)
      } catch (e: CancellationException) {
        // Rethrown so that cancelling viewModelScope still stops the coroutine. Any other
        // exception is swallowed.
        throw e
      } catch (e: Exception) {
        // A failed offset adjustment is ignored
      }
    }
  }

  /**
   * These commands return at once. Their result shows up only through later snapshot emissions.
   */
  fun togglePlayPause() = runConnected(PlaybackConnection::togglePlayPause)

  fun next() = runConnected(PlaybackConnection::next)

  fun previous() = runConnected(PlaybackConnection::previous)

  fun seekTo(positionMs: Long) = runConnected { connection -> connection.seekTo(positionMs) }

  fun cyclePlayMode() = runConnected { connection -> connection.cyclePlayMode() }

  /**
   * The index is passed unchanged to the connection.
   */
  fun jumpToQueueItem(index: Int) = runConnected { connection -> connection.jumpToQueueItem(index) }

  fun retryPlayPreparation() {
    viewModelScope.launch {
      runCatching { playbackConnection.connect() }
      runCatching { playbackConnection.retryPlayPreparation() }
    }
  }

  /** Stamps A, then B, then turns the loop off; the service feeds the position it stamps. */
  fun onAbButton() = abLoopController.onAbButton()

  /**
   * The sleep timer is called directly, without a connect attempt.
   */
  fun startSleepTimer(durationMs: Long) = sleepTimer.start(durationMs)

  fun stopAfterCurrentTrack() = sleepTimer.stopAfterCurrentTrack()

  fun cancelSleepTimer() = sleepTimer.cancel()

  fun removeQueueItem(index: Int) = runConnected { connection -> connection.removeQueueItem(index) }

  fun moveQueueItem(from: Int, to: Int) = runConnected { connection -> connection.moveQueueItem(from, to) }

  fun clearQueue() = runConnected { connection -> connection.clearQueue() }

  /**
   * Suspends in the caller's coroutine. It returns false only when saving throws; a failed connect
   * is not reported on its own.
   */
  suspend fun saveQueueAsPlaylist(name: String): Boolean {
    runCatching { playbackConnection.connect() }
    return runCatching { playbackConnection.saveQueueAsPlaylist(name) }.isSuccess
  }

  /**
   * The two runCatching blocks are independent, so the action is still attempted after a failed
   * connect, and any exception it throws is discarded.
   */
  private fun runConnected(action: (PlaybackConnection) -> Unit) {
    viewModelScope.launch {
      runCatching { playbackConnection.connect() }
      runCatching { action(playbackConnection) }
    }
  }

  override fun onCleared() {
    super.onCleared()
  }

  companion object {
    /**
     * Ignores modelClass and always builds a PlayerViewModel, so the unchecked cast holds only
     * when a PlayerViewModel is requested.
     */
    fun factory(container: AppContainer): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
      @Suppress("UNCHECKED_CAST")
      override fun <T : ViewModel> create(modelClass: Class<T>): T = PlayerViewModel(container) as T
    }
  }
}
