/*
 * Shows a fixed Chinese label at 13 sp in the theme accent color.
 */
package com.fenberex.kood.music.player.ui.editor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.fenberex.kood.music.player.ui.theme.KoodColors

/**
 * Declared on RowScope, so it can only be called from inside a Row's content.
 */
@Composable private fun RowScope.AdoptAllLabel(colors: KoodColors) {
    Text("全部采用", color = colors.accent, fontSize = 13.sp)
}
