/*
 * Collects a flow of batch results by copying each emitted BatchResult into the shared result
 * state, replacing whatever value was stored before.
 */
package com.fenberex.kood.music.player.ui.editor

import androidx.compose.runtime.MutableState
import com.fenberex.kood.music.player.data.tag.BatchResult
import kotlinx.coroutines.flow.FlowCollector

internal class BatchResultCollector(
    private val resultState: MutableState<BatchResult?>,
) : FlowCollector<BatchResult> {
    override suspend fun emit(value: BatchResult) {
        resultState.value = value
    }
}
