/*
 * Draws a fixed label as 13 sp medium-weight text with 16 dp of horizontal and 8 dp of vertical
 * padding. It uses the theme's background color instead of its text color, so it is only readable
 * on a container filled with a different color.
 */
package com.fenberex.kood.music.player.ui.equalizer

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.fenberex.kood.music.player.ui.theme.KoodColors

internal class SaveAsLabel(
    private val colors: KoodColors,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(
            "\u53e6\u5b58\u4e3a\u81ea\u5b9a\u4e49",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = colors.background,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
