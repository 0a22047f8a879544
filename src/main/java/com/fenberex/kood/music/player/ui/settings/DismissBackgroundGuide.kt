/*
 * Calling it writes false into the shared MutableState, and composables reading that state then
 * recompose.
 */
package com.fenberex.kood.music.player.ui.settings

import androidx.compose.runtime.MutableState

internal class DismissBackgroundGuide(
    private val showBackgroundGuide: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showBackgroundGuide.value = false
    }
}
