/*
 * Turns each drag movement into a new start or end position. It reads the handle chosen at drag
 * start from the shared reference, converts the pointer's x through relativeMs with safeDuration,
 * and passes the result to the matching callback.
 */
package com.fenberex.kood.music.player.ui.ringtone

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.jvm.internal.Ref

// Moves the currently grabbed handle to the pointer position; does nothing if none is grabbed.
internal class WaveformDragUpdater(
    private val handle: Ref.ObjectRef<DragHandle?>,
    private val onStartChange: (Long) -> Unit,
    private val onEndChange: (Long) -> Unit,
    private val pointerInputScope: PointerInputScope,
    private val safeDuration: Long
) : (PointerInputChange, Offset) -> Unit {
    operator override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        // The change is consumed even when no handle is grabbed, so other handlers that check
        // consumption skip this movement.
        change.consume()
        val h = handle.element
        if (h == DragHandle.Start) {
            // The absolute pointer x is used rather than dragAmount, so the handle tracks the
            // finger's position, not the accumulated deltas.
            onStartChange(pointerInputScope.relativeMs(safeDuration, change.position.x))
        } else if (h == DragHandle.End) {
            onEndChange(pointerInputScope.relativeMs(safeDuration, change.position.x))
        }
    }
}
