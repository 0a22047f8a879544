/*
 * Draws a back-arrow icon tinted with the theme text color; the auto-mirrored arrow flips to point
 * the other way in right-to-left layouts.
 */
package com.fenberex.kood.music.player.ui.search

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.fenberex.kood.music.player.ui.theme.KoodColors

@Composable
private fun SearchContentBackIcon(colors: KoodColors) {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = colors.text)
}
