/*
 * Stores a new API key by copying the current AI config under the shared mutex, clears the input
 * field, then shows a short toast.
 */
package com.fenberex.kood.music.player.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.fenberex.kood.music.player.data.settings.SettingsRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun saveApiKey(
    aiConfigMutex: Mutex,
    context: Context,
    settings: SettingsRepository,
    key: String,
    apiKeyInput: MutableState<String>
) {
    aiConfigMutex.withLock {
        val currentConfig = settings.aiConfig.first()
        settings.setAiConfig(currentConfig.copy(apiKey = key))
        // Because this runs after setAiConfig inside the lock, the field is only emptied once the
        // write returned.
        apiKeyInput.value = ""
    }
    Toast.makeText(context, "API Key 已保存", Toast.LENGTH_SHORT).show()
}
