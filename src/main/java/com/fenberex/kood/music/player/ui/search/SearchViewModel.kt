package com.fenberex.kood.music.player.ui.search

import com.fenberex.kood.music.player.core.pinyin.PinyinIndex
import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.data.repository.groupAlbums
import com.fenberex.kood.music.player.data.repository.groupArtists

/** 本地库搜索。匹配字段：标题、艺术家、专辑、专辑艺术家、流派、年份、文件名。 */
fun searchLibrary(query: String, tracks: List<TrackEntity>): SearchResults {
    // A blank or whitespace-only query returns three empty lists before any matching runs.
    if (query.isBlank()) return SearchResults(emptyList(), emptyList(), emptyList())
    val q = query
    val songs = tracks.filter { t ->
        PinyinIndex.matches(q,
            t.title, t.artist, t.album, t.albumArtist, t.genre, t.year?.toString(),
            t.relPath.substringAfterLast('/'))
    }
    // Albums and artists are grouped from every track, not only from the songs that matched, so
    // each is matched on its own fields.
    val albums = groupAlbums(tracks).filter { a ->
        PinyinIndex.matches(q, a.name, a.albumArtist)
    }
    val artists = groupArtists(tracks).filter { a -> PinyinIndex.matches(q, a.name) }
    return SearchResults(songs, albums, artists)
}
