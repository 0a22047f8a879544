/*
 * Adds a row's vertical drag movement to the shared delta, which RowDragEnd later turns into a
 * move.
 */
package com.fenberex.kood.music.player.ui.queue

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

private class RowDrag(
    private val dragDelta: MutableState<Float>,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(
        change: PointerInputChange,
        offset: Offset,
    ) = run {
                        // Consuming the change marks it as handled for other pointer handlers, and
                        // only offset.y is added, so sideways motion is ignored.
                        change.consume()
                        dragDelta.value += offset.y
                    }
}
