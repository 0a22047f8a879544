/*
 * Builds sorted album and artist groupings from a flat track list. Blank album or artist fields
 * fall back to placeholder names. Albums that share a name are split by album artist, and a
 * missing album artist is filled with the album's most frequent track artist. groupArtists reuses
 * groupAlbums for each artist, and tracks inside every group are ordered by disc, track number,
 * then pinyin title.
 */
package com.fenberex.kood.music.player.data.repository

import com.fenberex.kood.music.player.core.pinyin.PinyinIndex
import com.fenberex.kood.music.player.data.db.TrackEntity

const val UNKNOWN_ALBUM = "未知专辑"
const val UNKNOWN_ARTIST = "未知歌手"

/**
 * Null numbers sort after numbered ones because false precedes true, so the order is disc 1, disc
 * 2, then tracks with no disc.
 */
private val TRACK_ORDER: Comparator<TrackEntity> = compareBy<TrackEntity> { it.discNo == null }
    .thenBy { it.discNo ?: 0 }
    .thenBy { it.trackNo == null }
    .thenBy { it.trackNo ?: 0 }
    .thenBy { PinyinIndex.sortKey(it.title) }
    .thenBy { it.title.lowercase() }

private val ALBUM_ORDER: Comparator<AlbumGroup> = compareBy<AlbumGroup> { PinyinIndex.sortKey(it.name) }
    .thenBy { it.name.lowercase() }
    .thenBy { it.albumArtist == null }
    .thenBy { PinyinIndex.sortKey(it.albumArtist ?: "") }
    .thenBy { it.albumArtist?.lowercase() ?: "" }

/** 将同名专辑按专辑艺术家拆成独立条目。 */
fun groupAlbums(tracks: List<TrackEntity>): List<AlbumGroup> {
    val byName = tracks.groupBy { it.albumName() }
    return byName.flatMap { (name, albumTracks) ->
        val primary = primaryArtist(albumTracks)
        albumTracks
            .groupBy { it.effectiveAlbumArtist(primary) }
            .map { (albumArtist, groupedTracks) -> groupedTracks.toAlbumGroup(name, albumArtist) }
    }.sortedWith(ALBUM_ORDER)
}

fun groupArtists(tracks: List<TrackEntity>): List<ArtistGroup> =
    tracks.groupBy { it.artistName() }
        .map { (artist, artistTracks) ->
            val albums = groupAlbums(artistTracks)
            ArtistGroup(
                artist,
                albums.flatMap { it.tracks },
                albums,
                artistTracks.size,
            )
        }.sortedWith(
            compareBy<ArtistGroup> { PinyinIndex.sortKey(it.name) }
                .thenBy { it.name.lowercase() },
        )

private fun List<TrackEntity>.toAlbumGroup(name: String, albumArtist: String?): AlbumGroup {
    val sorted = sortedWith(TRACK_ORDER)
    return AlbumGroup(
        name,
        albumArtist,
        sorted,
        sorted.firstNotNullOfOrNull { it.artHash },
        sorted.size,
    )
}

private fun TrackEntity.albumName(): String = album?.takeIf { it.isNotBlank() } ?: UNKNOWN_ALBUM

private fun TrackEntity.artistName(): String = artist?.takeIf { it.isNotBlank() } ?: UNKNOWN_ARTIST

private fun TrackEntity.effectiveAlbumArtist(primaryArtist: String?): String? =
    albumArtist?.takeIf { it.isNotBlank() } ?: primaryArtist

/**
 * Null and blank artists are ignored. For artists A, A, B, null the result is A; it is null when
 * no named artist exists.
 */
fun primaryArtist(tracks: List<TrackEntity>): String? =
    tracks.groupingBy { it.artist }
        .eachCount()
        .filterKeys { !it.isNullOrBlank() }
        .maxByOrNull { it.value }
        ?.key
