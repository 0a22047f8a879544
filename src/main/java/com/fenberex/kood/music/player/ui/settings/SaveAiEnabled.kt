/*
 * Persists the AI enabled flag by copying the current AI config under the shared mutex, so its
 * other fields stay as stored.
 */
package com.fenberex.kood.music.player.ui.settings

import com.fenberex.kood.music.player.data.settings.SettingsRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun saveAiEnabled(
    aiConfigMutex: Mutex,
    settings: SettingsRepository,
    enabled: Boolean
) {
    aiConfigMutex.withLock {
        val currentConfig = settings.aiConfig.first()
        settings.setAiConfig(currentConfig.copy(enabled = enabled))
    }
}
