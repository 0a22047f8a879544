/*
 * Callback that writes each received name into the given Compose state, replacing the previous
 * value.
 */
package com.fenberex.kood.music.player.ui.equalizer

import androidx.compose.runtime.MutableState

private class NameDialogNameListener(private val nameState: MutableState<String>) : (String) -> Unit {
    override fun invoke(name: String) {
        nameState.value = name
    }
}
