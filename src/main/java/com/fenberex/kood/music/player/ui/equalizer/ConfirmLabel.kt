/*
 * Draws a label string, fixed when the object is built, as plain text in a composable row slot
 * such as a button's content.
 */
package com.fenberex.kood.music.player.ui.equalizer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ConfirmLabel(
    private val confirmLabel: String,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(confirmLabel)
    }
}
