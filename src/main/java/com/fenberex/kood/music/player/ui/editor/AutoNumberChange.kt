/*
 * Relays the auto-number checkbox value to onAutoNumberChange, first setting the shared batch
 * result to null so any earlier outcome is dropped.
 */
package com.fenberex.kood.music.player.ui.editor

import androidx.compose.runtime.MutableState
import com.fenberex.kood.music.player.data.tag.BatchResult

internal class AutoNumberChange(
    private val viewModel: BatchEditorViewModel,
    private val resultState: MutableState<BatchResult?>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        resultState.value = null
        viewModel.onAutoNumberChange(checked)
    }
}
