/*
 * Gives the vertical pixel offset for a queue row, taken from the shared drag delta.
 */
package com.fenberex.kood.music.player.ui.queue

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

private class DraggedRowOffset(
    private val isDragging: Boolean,
    private val dragDelta: MutableState<Float>,
) : (Density) -> IntOffset {
    /**
     * isDragging is fixed when the object is built, but dragDelta is read on each call; a delta of
     * 12.6 rounds to 13 pixels, and any other row gets 0.
     */
    override fun invoke(density: Density) = run { IntOffset(0, if (isDragging) dragDelta.value.roundToInt() else 0) }
}
