/*
 * Renders a fixed hint line at 14 sp in the theme text color at half opacity, so it reads dimmer
 * than normal text.
 */
package com.fenberex.kood.music.player.ui.search

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.fenberex.kood.music.player.ui.theme.KoodColors

@Composable
private fun SearchContentPlaceholderText(colors: KoodColors) {
    Text(
        text = "搜索歌曲、歌手、专辑",
        color = colors.text.copy(alpha = 0.5f),
        fontSize = 14.sp,
    )
}
