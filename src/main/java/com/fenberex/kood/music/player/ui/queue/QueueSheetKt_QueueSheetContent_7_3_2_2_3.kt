package com.fenberex.kood.music.player.ui.queue

import androidx.compose.runtime.MutableState

private class QueueSheetKt_QueueSheetContent_7_3_2_2_3(
    private val draggingIndex: MutableState<Int?>,
    private val dragDelta: MutableState<Float>,
) : () -> Unit {
    override fun invoke() = run {
                        // Cancel path: resets drag state and makes no move call.
                        draggingIndex.value = null
                        dragDelta.value = 0f
                    }
}
