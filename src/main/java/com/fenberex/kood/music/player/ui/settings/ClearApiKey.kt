/*
 * Clears the saved API key by writing a copy of the current AI config with a null key, empties the
 * input field, then shows a short toast.
 */
package com.fenberex.kood.music.player.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.fenberex.kood.music.player.data.settings.SettingsRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun clearApiKey(
    aiConfigMutex: Mutex,
    context: Context,
    settings: SettingsRepository,
    apiKeyInput: MutableState<String>
) {
    // The lock makes the read-then-write atomic, so a concurrent edit through this mutex is not
    // overwritten.
    aiConfigMutex.withLock {
        val currentConfig = settings.aiConfig.first()
        settings.setAiConfig(currentConfig.copy(apiKey = null))
        apiKeyInput.value = ""
    }
    Toast.makeText(context, "API Key 已清除", Toast.LENGTH_SHORT).show()
}
