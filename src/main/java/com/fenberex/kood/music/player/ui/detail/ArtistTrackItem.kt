package com.fenberex.kood.music.player.ui.detail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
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
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "C183@8439L26:LazyDsl.kt#428nma")
        var dirty = changed
        // If the caller left the scope field unset, scope is compared here: 4 means changed, 2
        // means unchanged.
        if ((changed and 14) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        }
        // The index field works the same way: 32 means changed, 16 means unchanged.
        if ((changed and 112) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skips only when the combined flags match the unchanged pattern and the composer allows
        // skipping.
        if ((dirty and 731) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1091073711,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:183)"
                )
            }
            val track = items[index]
            val itemChanged = (dirty and 112) or (dirty and 14)
            // Remembered click action, rebuilt when the callback, the album offset or the index changes
            composer.startReplaceableGroup(626579267)
            // A change to the callback, albumStart or index invalidates the remembered action. A
            // stale action would play the wrong position.
            val invalid = composer.changedInstance(onPlayTrack) or composer.changed(albumStart) or
                (((itemChanged and 112) xor 48) > 32 && composer.changed(index) || (itemChanged and 48) == 32)
            var onClick = composer.rememberedValue()
            // Composer.Empty means nothing has been remembered yet, as on first composition.
            if (invalid || onClick == Composer.Empty) {
                onClick = ArtistTrackPlayAction(onPlayTrack,albumStart, index)
                composer.updateRememberedValue(onClick)
            }
            @Suppress("UNCHECKED_CAST")
            val onClickAction = onClick as () -> Unit
            composer.endReplaceableGroup()
            // position uses the same albumStart + index as the click action, so the shown number
            // and the played track agree.
            DetailTrackRow(
                track = track,
                position = albumStart + index,
                isPlaying = currentTrackId == track.id,
                onClick = onClickAction,
                composer, (itemChanged shr 6) and 14
            )

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
