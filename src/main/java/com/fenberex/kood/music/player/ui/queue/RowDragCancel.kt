package com.fenberex.kood.music.player.ui.queue

import androidx.compose.runtime.MutableState

private class RowDragCancel(
    private val draggingIndex: MutableState<Int?>,
    private val dragDelta: MutableState<Float>,
) : () -> Unit {
    override fun invoke() = run {
                        // Both values are reset and onMove is never called, so a cancelled drag
                        // leaves the queue order as it was.
                        draggingIndex.value = null
                        dragDelta.value = 0f
                    }
}
