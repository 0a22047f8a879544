/*
 * Creates an edit handler that keeps only the digits from the input and caps them at three.
 */
package com.fenberex.kood.music.player.ui.player

import androidx.compose.runtime.MutableState

internal fun sleepTimerMinutesInput(
    minutesText: MutableState<String>,
    error: MutableState<String?>
): (String) -> Unit = { value ->
    minutesText.value = value.filter(Char::isDigit).take(3)
    error.value = null
}
