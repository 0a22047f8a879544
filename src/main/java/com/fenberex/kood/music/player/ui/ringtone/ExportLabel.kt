/*
 * Builds a button label that shows an in-progress export text while isExporting is true and the
 * plain export text otherwise.
 */
package com.fenberex.kood.music.player.ui.ringtone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun exportLabel(isExporting: Boolean): @Composable RowScope.() -> Unit {
    return { Text(if (isExporting) "正在导出…" else "导出") }
}
