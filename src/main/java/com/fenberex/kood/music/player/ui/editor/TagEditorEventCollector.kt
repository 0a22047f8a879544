/*
 * Collects editor events while composed: Saved shows its message in a snackbar, Failed goes into
 * the shared failure state, and Nothing and Nudge are ignored.
 */
package com.fenberex.kood.music.player.ui.editor

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

@Composable private fun TagEditorEventCollector(viewModel: TagEditorViewModel, snackbarHostState: SnackbarHostState, failure: MutableState<TagEditorEvent.Failed?>) {
    // Keyed on the view model, so a new instance cancels and restarts collection.
    LaunchedEffect(viewModel) {
        // showSnackbar suspends until the snackbar is dismissed, so later events wait.
        viewModel.events.collect { event ->
            when (event) { is TagEditorEvent.Saved -> { snackbarHostState.showSnackbar(event.message) }; is TagEditorEvent.Failed -> failure.value = event; TagEditorEvent.Nothing, TagEditorEvent.Nudge -> Unit }
        }
    }
}
