/*
 * Probes the AI service by sending one placeholder track with the current config, then reports
 * success or the failure message through both the message state and a toast. The testing flag
 * brackets the whole call so the UI can show progress.
 */
package com.fenberex.kood.music.player.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.fenberex.kood.music.player.ai.AiMetadataClient
import com.fenberex.kood.music.player.ai.AiResult
import com.fenberex.kood.music.player.ai.AiTrackInput
import com.fenberex.kood.music.player.data.settings.SettingsRepository
import kotlinx.coroutines.flow.first

internal suspend fun testAiConnection(
    settings: SettingsRepository,
    client: AiMetadataClient,
    context: Context,
    testing: MutableState<Boolean>,
    testMessage: MutableState<String?>
) {
    // Set before the call and reset in finally, so the flag drops even if reading the config or
    // suggest throws; the old message is cleared first.
    testing.value = true
    testMessage.value = null
    try {
        val config = settings.aiConfig.first()
        // Dummy track used only to probe the connection
        val result = client.suggest(
            config,
            AiTrackInput("test.mp3", null, null, null, null, null, null, null, 0L, "mp3")
        )
        val message = when (result) {
            is AiResult.Success -> "连接成功"
            is AiResult.Failure -> result.message
        }
        testMessage.value = message
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    } finally {
        testing.value = false
    }
}
