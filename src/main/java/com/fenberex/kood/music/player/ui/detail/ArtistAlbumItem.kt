/*
 * Draws one album row of an artist's lazy list: it looks up the album's cover through
 * albumCoverFile, binds onOpenAlbum to this album with ArtistAlbumOpenAction, and hands all three
 * to ArtistAlbumHeader.
 */
package com.fenberex.kood.music.player.ui.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.fenberex.kood.music.player.data.repository.AlbumGroup

import java.io.File

internal class ArtistAlbumItem(
    private val album: AlbumGroup,
    private val albumCoverFile: (AlbumGroup) -> File?,
    private val onOpenAlbum: (AlbumGroup) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // The trace section brackets the header call only while a composition trace is running.
        if (isTraceInProgress()) {
            traceEventStart(
                -1902779586,
                0,
                -1,
                "com.fenberex.kood.music.player.ui.detail.ArtistDetailContent.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ArtistDetailScreen.kt:138)"
            )
        }
        // albumCoverFile runs on each recomposition of this item, and a null cover is passed on
        // unchanged.
        ArtistAlbumHeader(

            album,
            albumCoverFile(album),
            ArtistAlbumOpenAction(onOpenAlbum,album),
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
