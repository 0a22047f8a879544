/*
 * Ends a row drag by reading and resetting the shared drag state, turning the accumulated delta
 * into whole rows and reporting the move.
 */
package com.fenberex.kood.music.player.ui.queue

import androidx.compose.runtime.MutableState
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

private class RowDragEnd(
    private val rowHeightPx: Float,
    private val queue: List<QueueRowData>,
    private val onMove: (Int, Int) -> Unit,
    private val draggingIndex: MutableState<Int?>,
    private val dragDelta: MutableState<Float>,
) : () -> Unit {
    override fun invoke() = run {
                        val from = draggingIndex.value
                        // The state is cleared before onMove runs, so the row loses its drag
                        // offset even when no move is reported.
                        draggingIndex.value = null
                        val delta = dragDelta.value
                        dragDelta.value = 0f
                        if (from != null) {
                            // With a delta of 130 and rowHeightPx 60, 130 / 60 is 2.17 and rounds
                            // to 2, so from 3 gives 5; the result is then clamped to the queue's
                            // indices.
                            val to = (from + (delta / rowHeightPx).roundToInt()).coerceIn(0, queue.lastIndex)
                            // A drag shorter than half a row rounds to zero, so nothing is
                            // reported.
                            if (to != from) {
                                onMove(from, to)
                            }
                        }
                    }
}
