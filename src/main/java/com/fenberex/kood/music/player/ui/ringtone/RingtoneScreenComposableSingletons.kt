/*
 * Keeps the set-as-ringtone button label in one lambda held by an object, so every caller gets the
 * same instance.
 */
package com.fenberex.kood.music.player.ui.ringtone

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object RingtoneScreenComposableSingletons {
    val setRingtoneLabel: @Composable RowScope.() -> Unit = { Text("设为铃声") }
}
