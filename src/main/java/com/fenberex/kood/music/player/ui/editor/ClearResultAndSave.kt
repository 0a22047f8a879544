/*
 * Calls save on the view model, setting the shared batch result to null beforehand so any earlier
 * result is dropped.
 */
package com.fenberex.kood.music.player.ui.editor

import androidx.compose.runtime.MutableState
import com.fenberex.kood.music.player.data.tag.BatchResult

internal class ClearResultAndSave(
    private val viewModel: BatchEditorViewModel,
    private val resultState: MutableState<BatchResult?>,
) : () -> Unit {
    override fun invoke() {
        resultState.value = null
        viewModel.save()
    }
}
