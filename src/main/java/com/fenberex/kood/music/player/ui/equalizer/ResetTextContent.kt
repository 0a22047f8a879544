/*
 * Draws a fixed label in the theme's text color at 80 percent opacity, for use as a composable row
 * slot such as a button's content.
 */
package com.fenberex.kood.music.player.ui.equalizer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.fenberex.kood.music.player.ui.theme.KoodColors

internal class ResetTextContent(
    private val colors: KoodColors,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(
            "\u91cd\u7f6e",
            color = colors.text.copy(alpha = 0.8f),
        )
    }
}
