/*
 * Flips the shared expanded flag on each call, so two calls restore the original value.
 */
package com.fenberex.kood.music.player.ui.editor

import androidx.compose.runtime.MutableState

internal class ToggleExpanded(
    private val expandedState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        expandedState.value = !expandedState.value
    }
}
