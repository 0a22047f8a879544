/*
 * Starts a drag of the row at the index it was built with, marking that row as dragged and zeroing
 * the delta.
 */
package com.fenberex.kood.music.player.ui.queue

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

private class RowDragStart(
    private val index: Int,
    private val draggingIndex: MutableState<Int?>,
    private val dragDelta: MutableState<Float>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) = run {
                        draggingIndex.value = index
                        // The delta starts from zero so motion left over from an earlier drag is
                        // not counted, and the touch offset is not used.
                        dragDelta.value = 0f
                    }
}
