/*
 * Renders one row of a playlist's track list inside a lazy list, and handles long-press reordering
 * and clicks for it. All rows share two MutableStates: draggingIndex marks the row being dragged,
 * and dragDelta adds up its vertical travel in pixels. The offset lambda reads dragDelta to shift
 * that row, and zIndex lifts it above its neighbours. When a drag ends, the travel is turned into
 * a row count, and onMove receives the ids of the source and target tracks taken from tracks. A
 * click toggles selection in select mode; otherwise it shows a toast for a missing or unplayable
 * file, or starts playback at the row index.
 */
package com.fenberex.kood.music.player.ui.detail

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.zIndex
import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.data.lossless.isLosslessConvertible
import kotlin.math.roundToInt

internal class PlaylistTrackListItemContent(
    private val items: List<TrackEntity>,
    private val tracks: List<TrackEntity>,
    private val selectMode: Boolean,
    private val draggingIndex: MutableState<Int?>,
    private val dragDelta: MutableState<Float>,
    private val rowHeightPx: Float,
    private val onMove: (Long, Long) -> Unit,
    private val selectedIds: Set<Long>,
    private val onToggleSelected: (Long) -> Unit,
    private val context: Context,
    private val onPlayTrack: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val track = items[index]
        val isActiveDrag = draggingIndex.value == index
        // The offset is passed as a lambda so dragDelta is read when the row is placed; keying on
        // isActiveDrag swaps the lambda when this row starts or stops being dragged.
        val dragOffset = remember(isActiveDrag) {
            { _: androidx.compose.ui.unit.Density ->
                IntOffset(0, if (isActiveDrag) dragDelta.value.roundToInt() else 0)
            }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .zIndex(if (isActiveDrag) 1f else 0f)
                .offset(dragOffset)
                .pointerInput(index, tracks, selectMode) {
                    // Dragging to reorder is only set up outside select mode.
                    if (!selectMode) {
                        detectDragGesturesAfterLongPress(
                            onDragStart = {
                                draggingIndex.value = index
                                dragDelta.value = 0f
                            },
                            onDragEnd = {
                                // Move the dragged track by the number of rows it was dragged over
                                val from = draggingIndex.value
                                if (from != null && from in tracks.indices) {
                                    // For example, with rowHeightPx 100 and a drag of 260 px down
                                    // from index 2, 2.6 rounds to 3, so to is 5, then clamped to
                                    // the last index of tracks; a negative delta moves the track
                                    // upward.
                                    val to = (from + (dragDelta.value / rowHeightPx).roundToInt())
                                        .coerceIn(0, tracks.lastIndex)
                                    // A drag shorter than half a row rounds to zero rows, so no
                                    // move is requested.
                                    if (to != from) {
                                        onMove(tracks[from].id, tracks[to].id)
                                    }
                                }
                                draggingIndex.value = null
                                dragDelta.value = 0f
                            },
                            onDragCancel = {
                                draggingIndex.value = null
                                dragDelta.value = 0f
                            },
                            onDrag = { change, dragAmount ->
                                change.consume()
                                dragDelta.value += dragAmount.y
                            },
                        )
                    }
                },
            contentAlignment = Alignment.TopStart,
        ) {
            val isSelected = track.id in selectedIds
            val onSelectToggle = remember(onToggleSelected, track) {
                { onToggleSelected(track.id) }
            }
            // Checks run in order: selection toggle first, then the missing-file toast, then the
            // broken-file toast unless isLosslessConvertible accepts the track, and only then
            // playback.
            val onClickTrack = {
                if (selectMode) {
                    onToggleSelected(track.id)
                } else if (track.isMissing) {
                    Toast.makeText(context, "文件已失联，无法播放", Toast.LENGTH_SHORT).show()
                } else if (!track.isPlayable && !isLosslessConvertible(track)) {
                    Toast.makeText(context, "文件已损坏，无法播放", Toast.LENGTH_SHORT).show()
                } else {
                    onPlayTrack(index)
                }
            }
            PlaylistTrackRow(
                entity = track,
                index = index,
                selectMode = selectMode,
                selected = isSelected,
                onToggleSelected = onSelectToggle,
                onClick = onClickTrack,
            )
        }
    }
}
