/*
 * Serves as a plain () -> Unit callback; invoking it only sets the shared dialog flag to true and
 * never clears it.
 */
package com.fenberex.kood.music.player.ui.settings

import androidx.compose.runtime.MutableState

/**
 * Shows the clear-library confirmation dialog.
 */
internal class ShowClearConfirmationAction(
  private val showClearConfirmation: MutableState<Boolean>,
) : () -> Unit {
  override fun invoke() {
    showClearConfirmation.value = true
  }
}
