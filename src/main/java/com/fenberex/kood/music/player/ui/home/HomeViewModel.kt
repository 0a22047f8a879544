/*
 * Exposes the home screen's library data as StateFlows and passes user actions on to the playback
 * connection and the playlist repository. Songs are combined with the current sort, and the whole
 * list is sorted again whenever either one changes. Albums, artists and playlist summaries pass
 * through unchanged. Every flow starts eagerly in viewModelScope with an empty list, so collectors
 * see [] until the first emission. Playlist writes are launched in viewModelScope and are not
 * awaited by callers.
 */
package com.fenberex.kood.music.player.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.fenberex.kood.music.player.AppContainer
import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.data.repository.AlbumGroup
import com.fenberex.kood.music.player.data.repository.ArtistGroup
import com.fenberex.kood.music.player.data.repository.PlaylistSummary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * 首页数据：排序后的歌曲、专辑、歌手与歌单摘要，以及播放和歌单写入。
 */
class HomeViewModel(container: AppContainer) : ViewModel() {
    private val library = container.libraryRepository
    private val playlistRepository = container.playlistRepository
    private val playbackConnection = container.playbackConnection

    /**
     * Starts at TITLE. setSort replaces the value, and songs then sorts the current library list
     * again.
     */
    private val _sort = MutableStateFlow(SongSort.TITLE)
    val sort: StateFlow<SongSort> = _sort.asStateFlow()

    /**
     * flowOn moves the upstream collection and the combine/sort work onto Dispatchers.Default.
     * stateIn then keeps only the latest sorted list for collectors.
     */
    val songs: StateFlow<List<TrackEntity>> = combine(library.observeSongs(), _sort, ::sortTracks)
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val albums: StateFlow<List<AlbumGroup>> = library.observeAlbums()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val artists: StateFlow<List<ArtistGroup>> = library.observeArtists()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val playlists: StateFlow<List<PlaylistSummary>> = playlistRepository.observeSummaries()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    fun setSort(sort: SongSort) {
        _sort.value = sort
    }

    fun play(tracks: List<TrackEntity>, startIndex: Int) {
        playbackConnection.playQueueLatest(tracks, startIndex)
    }

    fun createPlaylist(name: String) {
        viewModelScope.launch { playlistRepository.create(name) }
    }

    fun addToPlaylist(playlistId: Long, trackIds: List<Long>) {
        viewModelScope.launch { playlistRepository.addTracksToPlaylist(playlistId, trackIds) }
    }

    fun createPlaylistAndAdd(name: String, trackIds: List<Long>) {
        viewModelScope.launch {
            // The value that create returns is used directly as the target playlist id, so the add
            // runs only after the create has finished, inside the same coroutine.
            playlistRepository.addTracksToPlaylist(playlistRepository.create(name), trackIds)
        }
    }

    companion object {
        /**
         * The factory ignores modelClass and always builds a HomeViewModel, which is why the cast
         * is unchecked.
         */
        fun factory(container: AppContainer): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = HomeViewModel(container) as T
        }
    }
}
