/*
 * Returns RowScope content that draws the given action label in the theme's accent color at 13sp.
 * It must be invoked inside a row.
 */
package com.fenberex.kood.music.player.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.fenberex.kood.music.player.ui.theme.KoodColors

@Composable
internal fun PreparationActionLabel(
    actionLabel: String,
    colors: KoodColors
): @Composable RowScope.() -> Unit = {
    Text(
        actionLabel,
        color = colors.accent,
        fontSize = 13.sp
    )
}
