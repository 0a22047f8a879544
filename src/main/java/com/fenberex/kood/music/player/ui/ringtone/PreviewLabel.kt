/*
 * Builds a button label that shows stop-preview text while isPreviewing is true and start-preview
 * text otherwise.
 */
package com.fenberex.kood.music.player.ui.ringtone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun previewLabel(isPreviewing: Boolean): @Composable RowScope.() -> Unit {
    return { Text(if (isPreviewing) "停止试听" else "试听") }
}
