/*
 * Starts a drag for the row at index by recording it as the dragged row and zeroing the offset;
 * the touch position passed in is not used.
 */
package com.fenberex.kood.music.player.ui.detail

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

private class DragStartAction(
    private val index: Int,
    private val draggingIndex: MutableState<Int?>,
    private val dragDelta: MutableState<Float>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        draggingIndex.value = index
        // Zeroing here keeps any offset left from an earlier gesture out of the new one.
        dragDelta.value = 0f
    }
}
