/*
 * Renders the lazy-list row for the track at a given index and routes its tap and long-press to
 * the right callback. Selection mode is on whenever selectedIds is non-empty. In that mode, both
 * tap and long press only toggle the track's selection. Otherwise they call onPlay or onLongPress.
 * The row shows as selected when the track's id is in selectedIds.
 */
package com.fenberex.kood.music.player.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenberex.kood.music.player.data.db.TrackEntity
import java.io.File

internal class SongListItemContent(
    private val items: List<TrackEntity>,
    private val selectedIds: Set<Any>,
    private val coverFileFor: (TrackEntity) -> File,
    private val onToggleSelection: (TrackEntity) -> Unit,
    private val onPlay: (TrackEntity) -> Unit,
    private val onLongPress: (TrackEntity) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws IndexOutOfBoundsException.
        val track = items[index]
        val inSelection = selectedIds.isNotEmpty()
        SongRow(
            entity = track,
            file = coverFileFor(track),
            selected = track.id in selectedIds,
            selectionMode = inSelection,
            onPlay = { if (inSelection) onToggleSelection(track) else onPlay(track) },
            onLongPress = { if (inSelection) onToggleSelection(track) else onLongPress(track) }
        )
    }
}
