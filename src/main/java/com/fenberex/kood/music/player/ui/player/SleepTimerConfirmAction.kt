/*
 * Creates a confirm handler that parses the shared minutes text and reports either an error or the
 * minutes.
 */
package com.fenberex.kood.music.player.ui.player

import androidx.compose.runtime.MutableState

internal fun sleepTimerConfirmAction(
    onConfirm: (Int) -> Unit,
    minutesText: MutableState<String>,
    error: MutableState<String?>
): () -> Unit = {
    val minutes = minutesText.value.toIntOrNull()
    if (minutes == null || minutes !in 1..999) {
        error.value = "请输入 1-999 之间的分钟数"
    } else {
        onConfirm(minutes)
    }
}
