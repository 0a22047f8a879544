/*
 * Returns RowScope content that draws a fixed, hard-coded label in the theme's accent color. The
 * label is drawn only when the content is invoked inside a row.
 */
package com.fenberex.kood.music.player.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.fenberex.kood.music.player.ui.theme.KoodColors

@Composable
internal fun SleepTimerStartLabel(colors: KoodColors): @Composable RowScope.() -> Unit = {
    Text("开始", color = colors.accent)
}
