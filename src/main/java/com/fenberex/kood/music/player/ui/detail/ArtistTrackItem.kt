package com.fenberex.kood.music.player.ui.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.fenberex.kood.music.player.data.db.TrackEntity

/**
 * Row for one track inside an album block. Positions are offset by albumStart so they count across
 * the whole artist.
 */
class ArtistTrackItem(
    private val items: List<TrackEntity>,
    private val albumStart: Int,
    private val currentTrackId: Long?,
    private val onPlayTrack: (Int) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        if (isTraceInProgress()) {
            traceEventStart(
                -1091073711,
                0,
                -1,
                "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:183)"
            )
        }
        val track = items[index]
        // A change to the callback, albumStart or index rebuilds the remembered action. A stale
        // action would play the wrong position.
        val onClickAction = remember(onPlayTrack, albumStart, index) {
            ArtistTrackPlayAction(onPlayTrack,albumStart, index)
        }
        // The shown number uses the same albumStart + index as the click action, so the number
        // and the played track agree.
        DetailTrackRow(
            track = track,
            index = albumStart + index,
            isCurrent = currentTrackId == track.id,
            onClick = onClickAction,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
