/*
 * Draws an 18 dp close icon in the theme text color at 60% opacity.
 */
package com.fenberex.kood.music.player.ui.search

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenberex.kood.music.player.ui.theme.KoodColors

@Composable
private fun SearchContentClearIcon(colors: KoodColors) {
    // copy(alpha = 0.6f) keeps the hue of colors.text and only lowers opacity, so the icon shows
    // dimmer than full-strength text but brighter than the 0.5 hint.
    Icon(
        Icons.Filled.Close,
        contentDescription = "清空",
        modifier = Modifier.size(18.dp),
        tint = colors.text.copy(alpha = 0.6f),
    )
}
