/*
 * Passes each album text edit to the view model as the ALBUM field, setting the shared batch
 * result back to null first.
 */
package com.fenberex.kood.music.player.ui.editor

import androidx.compose.runtime.MutableState
import com.fenberex.kood.music.player.data.tag.BatchResult

internal class AlbumFieldChange(
    private val viewModel: BatchEditorViewModel,
    private val resultState: MutableState<BatchResult?>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        resultState.value = null
        viewModel.onFieldChange(BatchEditorField.ALBUM, value)
    }
}
