/*
 * Calls cancelRemoveCover on the view model, first setting the shared batch result to null so no
 * earlier outcome is kept.
 */
package com.fenberex.kood.music.player.ui.editor

import androidx.compose.runtime.MutableState
import com.fenberex.kood.music.player.data.tag.BatchResult

internal class ClearResultAndCancelRemoveCover(
    private val viewModel: BatchEditorViewModel,
    private val resultState: MutableState<BatchResult?>,
) : () -> Unit {
    override fun invoke() {
        resultState.value = null
        viewModel.cancelRemoveCover()
    }
}
