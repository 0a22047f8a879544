/*
 * Fills a lazy list with an album header and then one row per album track, acting as a function
 * object applied to a LazyListScope. The header's buttons pass the album's track list to the
 * play-all and shuffle-all callbacks. Each row reports only its index through onPlayTrack and is
 * marked current when its id equals currentTrackId.
 */
package com.fenberex.kood.music.player.ui.detail

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.remember
import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.data.repository.AlbumGroup
import java.io.File

// Builds the album header followed by one row per track.
private class AlbumDetailLazyColumnContent(
    private val album: AlbumGroup,
    private val coverFile: File,
    private val onPlayAll: (List<TrackEntity>, Int) -> Unit,
    private val onShuffleAll: (List<TrackEntity>, Int) -> Unit,
    private val currentTrackId: Long?,
    private val onPlayTrack: (index: Int) -> Unit,
) : (LazyListScope) -> Unit {

    override fun invoke(listScope: LazyListScope) {
        listScope.item(key = "album-header") {
            AlbumHeader(
                group = album,
                coverFile = coverFile,
                onPlayAll = { onPlayAll(album.tracks, 0) },
                onShuffleAll = { onShuffleAll(album.tracks.shuffled(), 0) },
            )
        }

        listScope.itemsIndexed(
            items = album.tracks,
            key = { _, track -> track.identityKey },
        ) { index, track ->
            val isCurrent = currentTrackId != null && track.id == currentTrackId
            // Remembered per index so that the row gets a stable lambda across recompositions.
            val onPlay = remember(onPlayTrack, index) { { onPlayTrack(index) } }
            DetailTrackRow(
                track = track,
                index = index,
                isCurrent = isCurrent,
                onClick = onPlay,
            )
        }
    }
}
