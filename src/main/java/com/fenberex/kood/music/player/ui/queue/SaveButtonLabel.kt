/*
 * Draws the save button's text, which switches to a different label while the shared saving flag
 * is true.
 */
package com.fenberex.kood.music.player.ui.queue

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SaveButtonLabel(
    private val saving: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Because saving.value is read during composition, the label recomposes whenever the flag
        // changes.
        Text(if (saving.value) "保存中" else "保存")
    }
}
