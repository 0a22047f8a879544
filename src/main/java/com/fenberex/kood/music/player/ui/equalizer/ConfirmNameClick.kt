package com.fenberex.kood.music.player.ui.equalizer

import androidx.compose.runtime.MutableState

/**
 * Reads the name state at click time, so onConfirm gets whatever text is current then.
 */
internal class ConfirmNameClick(
    private val onConfirm: (String) -> Unit,
    private val name: MutableState<String>,
) : () -> Unit {
    // Passes the entered name without surrounding whitespace.
    override fun invoke(): Unit = onConfirm(name.value.trim())
}
