/*
 * Draws an 18 dp magnifier icon in the theme text color at half opacity, the same dimming as the
 * hint text.
 */
package com.fenberex.kood.music.player.ui.search

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenberex.kood.music.player.ui.theme.KoodColors

@Composable
private fun SearchContentSearchIcon(colors: KoodColors) {
    // A null contentDescription makes accessibility services treat this icon as decoration and
    // skip it.
    Icon(
        Icons.Filled.Search,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
        tint = colors.text.copy(alpha = 0.5f),
    )
}
