/*
 * Supplies an offset lambda that shifts a row vertically by the current drag distance, rounded to
 * whole pixels, but only when this row is the one being dragged.
 */
package com.fenberex.kood.music.player.ui.detail

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

private class DragOffsetFunction(
    private val isDragging: Boolean,
    private val dragDelta: MutableState<Float>,
) : (Density) -> IntOffset {
    override fun invoke(offsetDensity: Density): IntOffset =
        androidx.compose.ui.unit.IntOffset(0, if (isDragging) dragDelta.value.roundToInt() else 0)
}
