/*
 * Builds a deferred composable that draws a hint string in the theme's text color at 13sp with
 * padding, tagged for UI tests.
 */
package com.fenberex.kood.music.player.ui.player

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenberex.kood.music.player.ui.theme.KoodColors

/**
 * Only the returned lambda draws; calling this function alone shows nothing. The "player_ab_hint"
 * tag is the only difference from PlayerModeHintText.
 */
@Composable
internal fun PlayerAbHintText(
    hint: String,
    colors: KoodColors
): @Composable () -> Unit = {
    Text(
        text = hint,
        color = colors.text,
        fontSize = 13.sp,
        modifier = Modifier
            .padding(horizontal = 18.dp, vertical = 8.dp)
            .testTag("player_ab_hint")
    )
}
