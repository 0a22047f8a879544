/*
 * Draws one queue row that can be swiped right to left to remove it, or long-pressed and dragged
 * to reorder it. invoke takes the row from items by index, shows it with QueueRow, and wraps it in
 * a swipe box that passes end-to-start swipes to onRemove. Drag state lives in two shared
 * MutableState holders. draggingIndex marks the lifted row, and dragDelta adds up its vertical
 * pixel travel. When the drag ends, that travel becomes a whole-row shift that is passed to
 * onMove. Ending or cancelling a drag resets both holders.
 */
package com.fenberex.kood.music.player.ui.queue

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.zIndex
import java.io.File
import kotlin.math.roundToInt

internal class QueueSheetItemContent(
    private val items: List<QueueRowData>,
    private val onRemove: (Int) -> Unit,
    private val queue: List<QueueRowData>,
    private val draggingIndex: MutableState<Int?>,
    private val dragDelta: MutableState<Float>,
    private val rowHeightPx: Float,
    private val onMove: (Int, Int) -> Unit,
    private val currentIndex: Int,
    private val coverFileFor: (String) -> File?,
    private val onJump: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val row = items[index]
        val isDragging = draggingIndex.value == index
        val dismissState = rememberSwipeToDismissBoxState(
            confirmValueChange = { value ->
                if (value == SwipeToDismissBoxValue.EndToStart) {
                    onRemove(index)
                }
                // The box never settles in a dismissed state; removal goes through onRemove.
                false
            }
        )
        // The lambda form of offset reads dragDelta during layout, so each drag step moves the row
        // without recomposing it. The lambda is rebuilt only when isDragging changes.
        val dragOffset: (androidx.compose.ui.unit.Density) -> IntOffset = remember(isDragging) {
            { _ -> IntOffset(0, if (isDragging) dragDelta.value.roundToInt() else 0) }
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .zIndex(if (isDragging) 1f else 0f)
                .offset(dragOffset)
                .pointerInput(index, queue.size) {
                    // The handler is keyed on index and queue.size, so it restarts with the
                    // current index after rows shift. Drag events only arrive after a long press.
                    detectDragGesturesAfterLongPress(
                        onDragStart = {
                            draggingIndex.value = index
                            dragDelta.value = 0f
                        },
                        onDragEnd = {
                            val from = draggingIndex.value
                            if (from != null && rowHeightPx > 0f) {
                                // Move by the number of whole rows the item was dragged over.
                                val shift = (dragDelta.value / rowHeightPx).roundToInt()
                                // With rowHeightPx 60 and a drag of -130 px, the shift is
                                // round(-2.17) = -2. A row at 5 therefore targets 3, and the
                                // target is clamped to the queue's bounds.
                                val to = (from + shift).coerceIn(0, queue.lastIndex)
                                // A drag shorter than half a row rounds to a shift of zero, so no
                                // move is reported.
                                if (to != from) {
                                    onMove(from, to)
                                }
                            }
                            draggingIndex.value = null
                            dragDelta.value = 0f
                        },
                        onDragCancel = {
                            draggingIndex.value = null
                            dragDelta.value = 0f
                        },
                        onDrag = { change, amount ->
                            change.consume()
                            dragDelta.value += amount.y
                        },
                    )
                },
        ) {
            // Only end-to-start swipes are enabled. Because confirmValueChange returns false, the
            // row returns to rest and removal is left to onRemove.
            SwipeToDismissBox(
                state = dismissState,
                backgroundContent = { QueueSheetBackgroundContent() },
                enableDismissFromStartToEnd = false,
                enableDismissFromEndToStart = true,
            ) {
                // The cover file is looked up only when the row has an art hash; otherwise null is
                // passed.
                QueueRow(
                    row,
                    index,
                    index == currentIndex,
                    row.artHash?.let(coverFileFor),
                    onJump,
                )
            }
        }
    }
}
