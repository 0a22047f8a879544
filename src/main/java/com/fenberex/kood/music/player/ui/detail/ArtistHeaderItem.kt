/*
 * Draws the artist header of an artist's lazy list: it binds onPlayAll and onShuffleAll to this
 * artist through ArtistHeaderPlayAllAction and ArtistHeaderShuffleAllAction, then passes the
 * artist, its cover and both actions to ArtistHeader. Both callbacks take a track list and a start
 * index, and the wrappers supply the artist's tracks and 0.
 */
package com.fenberex.kood.music.player.ui.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.data.repository.ArtistGroup

import java.io.File

internal class ArtistHeaderItem(
    private val artist: ArtistGroup,
    private val coverFile: File?,
    private val onPlayAll: (List<TrackEntity>, Int) -> Unit,
    private val onShuffleAll: (List<TrackEntity>, Int) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
    ) {
        // The trace section opens only while a composition trace runs and closes after
        // ArtistHeader below.
        if (isTraceInProgress()) {
            traceEventStart(
                -1070959797,
                0,
                -1,
                "com.fenberex.kood.music.player.ui.detail.ArtistDetailContent.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ArtistDetailScreen.kt:125)"
            )
        }

        ArtistHeader(
            artist,
            coverFile,
            ArtistHeaderPlayAllAction(onPlayAll,artist),
            ArtistHeaderShuffleAllAction(onShuffleAll,artist),
        )

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
