/*
 * Holds the search query, its results and a pending flag, and recomputes the results on a
 * background dispatcher whenever the query or the song library changes. setQuery raises the flag
 * before it stores the new query. The collector in init clears the flag only after it has
 * published results for the query that is still current. searchLibrary filters tracks, album
 * groups and artist groups separately against the same query.
 */
package com.fenberex.kood.music.player.ui.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.fenberex.kood.music.player.AppContainer
import com.fenberex.kood.music.player.core.pinyin.PinyinIndex
import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.data.repository.groupAlbums
import com.fenberex.kood.music.player.data.repository.groupArtists
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 搜索页状态：当前查询、结果，以及查询已变但结果未出的 pending 标记。
 */
class SearchViewModel(container: AppContainer) : ViewModel() {
    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    private val _results = MutableStateFlow(SearchResults(emptyList(), emptyList(), emptyList()))
    val results: StateFlow<SearchResults> = _results.asStateFlow()

    private val _searchPending = MutableStateFlow(false)
    val searchPending: StateFlow<Boolean> = _searchPending.asStateFlow()

    init {
        // If the query changes again during a search, the flag stays true until results for the
        // latest query are published.
        viewModelScope.launch {
            // A newer query or library cancels the search still running for the old one.
            combine(_query, container.libraryRepository.observeSongs(), ::Pair).collectLatest { (q, tracks) ->
                _results.value = withContext(Dispatchers.Default) { searchLibrary(q, tracks) }
                // Results are published first, so the not-found message never sees stale lists.
                if (q == _query.value) _searchPending.value = false
            }
        }
    }

    fun setQuery(q: String) {
        // An unchanged query emits nothing, so it must not raise the flag either.
        if (q == _query.value) return
        // The flag is set before the query changes, so observers never see the new query while the
        // flag is still false.
        _searchPending.value = true
        _query.value = q
    }

    companion object {
        fun factory(container: AppContainer): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = SearchViewModel(container) as T
        }
    }
}

/** 本地库搜索。匹配字段：标题、艺术家、专辑、专辑艺术家、流派、年份、文件名。 */
fun searchLibrary(query: String, tracks: List<TrackEntity>): SearchResults {
    // A blank query, for example one made only of spaces, returns three empty lists without
    // scanning the library.
    if (query.isBlank()) return SearchResults(emptyList(), emptyList(), emptyList())
    val songs = tracks.filter { t ->
        PinyinIndex.matches(query,
            t.title, t.artist, t.album, t.albumArtist, t.genre, t.year?.toString(),
            t.relPath.substringAfterLast('/'))
    }
    // Albums and artists are grouped from all tracks, not from the matched songs. An album
    // therefore appears only when its own name or album artist matches, not because one of its
    // songs matched.
    val albums = groupAlbums(tracks).filter { a ->
        PinyinIndex.matches(query, a.name, a.albumArtist)
    }
    val artists = groupArtists(tracks).filter { a -> PinyinIndex.matches(query, a.name) }
    return SearchResults(songs, albums, artists)
}
