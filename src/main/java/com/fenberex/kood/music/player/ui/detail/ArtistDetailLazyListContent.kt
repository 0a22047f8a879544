/*
 * Builds an artist page's lazy list: an artist header, then a heading row and track rows for each
 * album. The public extension packs its arguments into a private function object and applies it to
 * the receiver scope at once. A running offset gives each album's tracks their starting position
 * in the artist-wide track order. Private composable helpers forward each row to other item
 * builders, applied to the item scope.
 */
package com.fenberex.kood.music.player.ui.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.data.repository.AlbumGroup
import com.fenberex.kood.music.player.data.repository.ArtistGroup
import java.io.File

/**
 * Holds every value and callback the rows need, and invoking it adds the items to the given scope.
 */
private class ArtistDetailLazyListContent(
    private val artist: ArtistGroup,
    private val coverFile: File?,
    private val onPlayAll: (List<TrackEntity>, Int) -> Unit,
    private val onShuffleAll: (List<TrackEntity>, Int) -> Unit,
    private val albumCoverFile: (AlbumGroup) -> File?,
    private val onOpenAlbum: (AlbumGroup) -> Unit,
    private val currentTrackId: Long?,
    private val onPlayTrack: (Int) -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item(key = "artist-header") {
            ArtistHeaderContent(
                artist = artist,
                coverFile = coverFile,
                onPlayAll = onPlayAll,
                onShuffleAll = onShuffleAll
            )
        }
        // Running count of tracks in albums already emitted; for albums of 3 and 5 tracks, the
        // offsets are 0 and 3.
        var startIndex = 0
        artist.albums.forEach { album ->
            // Position of this album's first track within the artist's full track list
            val albumStartIndex = startIndex
            // The album artist is part of the key, so two albums that share a name but have
            // different album artists get distinct keys; a null album artist becomes empty.
            lazyColumn.item(key = "album-${album.name}-${album.albumArtist.orEmpty()}") {
                AlbumHeaderContent(
                    album = album,
                    coverFile = albumCoverFile(album),
                    onOpenAlbum = onOpenAlbum
                )
            }
            // Track rows are keyed by track id, so the same id appearing twice under this artist
            // would give two rows the same key.
            lazyColumn.itemsIndexed(album.tracks, key = { _, track -> track.id }) { trackIndex, _ ->
                TrackItemContent(
                    tracks = album.tracks,
                    startIndex = albumStartIndex,
                    currentTrackId = currentTrackId,
                    onPlayTrack = onPlayTrack,
                    trackIndex = trackIndex
                )
            }
            // The item lambdas run later, when this var already holds the total, so they read the
            // copied albumStartIndex instead.
            startIndex += album.tracks.size
        }
    }
}

/**
 * The artist page list: header, then each album's heading followed by its tracks. Track indexes
 * count across the whole artist, matching [ArtistGroup.tracks].
 */
fun LazyListScope.artistDetailItems(
    group: ArtistGroup,
    coverFile: File?,
    onPlayAll: (List<TrackEntity>, Int) -> Unit,
    onShuffleAll: (List<TrackEntity>, Int) -> Unit,
    albumCoverFile: (AlbumGroup) -> File?,
    onOpenAlbum: (AlbumGroup) -> Unit,
    currentTrackId: Long?,
    onPlayTrack: (Int) -> Unit,
) = ArtistDetailLazyListContent(
    group, coverFile, onPlayAll, onShuffleAll, albumCoverFile, onOpenAlbum, currentTrackId, onPlayTrack,
)(this)

@Composable
private fun LazyItemScope.ArtistHeaderContent(
    artist: ArtistGroup,
    coverFile: File?,
    onPlayAll: (List<TrackEntity>, Int) -> Unit,
    onShuffleAll: (List<TrackEntity>, Int) -> Unit,
) = ArtistHeaderItem(artist, coverFile, onPlayAll, onShuffleAll)(this)

/**
 * The resolved cover file is wrapped in a lambda because ArtistAlbumItem is given a function here.
 */
@Composable
private fun LazyItemScope.AlbumHeaderContent(
    album: AlbumGroup,
    coverFile: File?,
    onOpenAlbum: (AlbumGroup) -> Unit,
) = ArtistAlbumItem(album, { coverFile }, onOpenAlbum)(this)

@Composable
private fun LazyItemScope.TrackItemContent(
    tracks: List<TrackEntity>,
    startIndex: Int,
    currentTrackId: Long?,
    onPlayTrack: (Int) -> Unit,
    trackIndex: Int,
) = ArtistTrackItem(tracks, startIndex, currentTrackId, onPlayTrack)(this, trackIndex)
