/*
 * Draws one top bar row: the back IconButton forwards taps to onBack and the title sits beside it,
 * both coloured with the text colour from LocalKoodColors.
 */
package com.fenberex.kood.music.player.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenberex.kood.music.player.ui.theme.LocalKoodColors

/** A screen's top bar: back button and title, test-tagged "[tag]_back" and "[tag]_title". */
@Composable
internal fun BackTitleBar(title: String, tag: String, onBack: () -> Unit) {
    val colors = LocalKoodColors.current
    // heightIn sets only a minimum of 56 dp, so a larger font scale can make the bar taller
    // instead of clipping the title.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The button comes first and the title has no weight, so the title takes only its own
        // width right after the button.
        IconButton(onClick = onBack, modifier = Modifier.testTag("${tag}_back")) {
            // The icon button has no visible text, so "返回" is what accessibility services announce
            // for it.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回", tint = colors.text)
        }
        Text(
            text = title,
            modifier = Modifier.testTag("${tag}_title"),
            color = colors.text,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
