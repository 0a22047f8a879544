/*
 * Shows a fixed Chinese note for a track from a CUE sheet, padded 14 dp sideways and 10 dp
 * vertically, in 12 sp text.
 */
package com.fenberex.kood.music.player.ui.editor

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenberex.kood.music.player.ui.theme.KoodColors

/**
 * The theme text color is drawn at 70% alpha, so the note reads dimmer than full-strength text.
 */
@Composable private fun CueNoteText(colors: KoodColors) {
    Text(
        text = "这是 CUE 整轨专辑中的曲目，标题与歌手写入 .cue 文件",
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        color = colors.text.copy(alpha = 0.70f),
        fontSize = 12.sp,
    )
}
