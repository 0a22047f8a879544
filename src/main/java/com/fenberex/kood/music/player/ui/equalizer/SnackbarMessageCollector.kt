/*
 * Shows each string the collected flow emits as a snackbar; showSnackbar suspends until the
 * snackbar is dismissed, so messages appear one at a time.
 */
package com.fenberex.kood.music.player.ui.equalizer

import androidx.compose.material3.SnackbarHostState

import kotlinx.coroutines.flow.FlowCollector

internal class SnackbarMessageCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        snackbarHostState.showSnackbar(value)
    }
}
