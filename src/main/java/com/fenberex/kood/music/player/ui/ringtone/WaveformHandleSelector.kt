/*
 * Chooses which trim handle a new drag grabs. It maps the current start and end values onto the
 * layout width and picks the one horizontally nearer the touch. The choice goes into the shared
 * reference that later drag updates read.
 */
package com.fenberex.kood.music.player.ui.ringtone

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.jvm.internal.Ref
import kotlin.math.abs

// On drag start, picks whichever handle is closer to the touch point.
internal class WaveformHandleSelector(
    private val pointerInputScope: PointerInputScope,
    private val safeDuration: Long,
    private val handle: Ref.ObjectRef<DragHandle?>,
    private val currentStart: State<Long>,
    private val currentEnd: State<Long>
) : (Offset) -> Unit {
    operator override fun invoke(it: Offset) {
        // The width is clamped to at least one pixel, so a zero-size layout still gives a positive
        // width to scale by.
        val width = pointerInputScope.size.width.toFloat().coerceAtLeast(1f)
        val startX = currentStart.value.toFloat() / safeDuration * width
        val endX = currentEnd.value.toFloat() / safeDuration * width
        // Ties go to Start. With width 1000, duration 10000, start 2000 and end 8000, the handles
        // sit at 200 and 800, so a touch at 500 picks Start.
        handle.element = if (abs(it.x - startX) <= abs(it.x - endX)) {
            DragHandle.Start
        } else {
            DragHandle.End
        }
    }
}
