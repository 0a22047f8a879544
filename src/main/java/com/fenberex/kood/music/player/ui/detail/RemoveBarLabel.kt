/*
 * Draws the label of a remove bar as 13 sp text in the theme's accent color, including the number
 * of tracks to remove.
 */
package com.fenberex.kood.music.player.ui.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.fenberex.kood.music.player.ui.theme.KoodColors

internal class RemoveBarLabel(
    private val count: Int,
    private val colors: KoodColors,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(text = "移除 $count 首", color = colors.accent, fontSize = 13.sp)
    }
}
