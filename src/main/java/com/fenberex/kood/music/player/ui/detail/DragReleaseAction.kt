/*
 * Finishes a drag-to-reorder gesture by reading and resetting the shared drag state, turning the
 * offset into a row count, clamping the target into the list and passing both track ids to onMove.
 */
package com.fenberex.kood.music.player.ui.detail

import androidx.compose.runtime.MutableState
import com.fenberex.kood.music.player.data.db.TrackEntity
import kotlin.math.roundToInt

private class DragReleaseAction(
    private val rowHeightPx: Float,
    private val tracks: List<TrackEntity>,
    private val onMove: (Long, Long) -> Unit,
    private val draggingIndex: MutableState<Int?>,
    private val dragDelta: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        val fromIndex = draggingIndex.value
        // Both states are cleared before any move is attempted, so the dragged row snaps back even
        // when nothing moves.
        draggingIndex.value = null
        val dragOffset = dragDelta.value
        dragDelta.value = 0f
        // A null index means DragStartAction never recorded a row, so the release does nothing.
        if (fromIndex != null) {
            // Turn the dragged distance into a whole number of rows.
            val steps = (dragOffset / rowHeightPx).roundToInt()
            // With rowHeightPx 100, an offset of -260 rounds to -3 steps, so from index 1 the
            // target is -2, which is clamped to 0.
            val toIndex = (fromIndex + steps).coerceIn(0, tracks.lastIndex)
            // A drag shorter than half a row rounds to zero steps, so onMove is not called.
            if (toIndex != fromIndex) {
                onMove(tracks[fromIndex].id, tracks[toIndex].id)
            }
        }
    }
}
