/*
 * Turns each preferences snapshot into an AiConfig and forwards it downstream. It reads the
 * provider, base URL, model, enabled flag and stored key cipher, and fills in provider defaults
 * when the URL or model is blank.
 */
package com.fenberex.kood.music.player.data.settings

import androidx.datastore.preferences.core.Preferences
import com.fenberex.kood.music.player.ai.AiConfig
import com.fenberex.kood.music.player.ai.AiProvider
import com.fenberex.kood.music.player.ai.parseAiProvider
import kotlinx.coroutines.flow.FlowCollector

class AiConfigCollector(
    private val collector: FlowCollector<AiConfig>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing provider key reaches parseAiProvider as an empty string.
        val provider = parseAiProvider(value[SettingsRepository.KEY_AI_PROVIDER].orEmpty())
        // Whitespace-only values trim to empty, so they also fall back to defaults below.
        val rawBaseUrl = value[SettingsRepository.KEY_AI_BASE_URL]?.trim().orEmpty()
        val rawModel = value[SettingsRepository.KEY_AI_MODEL]?.trim().orEmpty()
        val custom = provider == AiProvider.CUSTOM
        val enabled = value[SettingsRepository.KEY_AI_ENABLED] ?: false
        // A custom provider gets no default base URL or model
        val baseUrl = rawBaseUrl.ifEmpty { if (custom) "" else provider.defaultBaseUrl }
        val model = rawModel.ifEmpty { if (custom) "" else provider.defaultModel }
        // apiKey stays null when no cipher is stored; otherwise decryption runs on every emission.
        val apiKey = value[SettingsRepository.KEY_AI_API_KEY_CIPHER]
            ?.let { cipher -> KeystoreCrypto.decrypt(cipher) }
        collector.emit(AiConfig(
            enabled = enabled,
            provider = provider,
            baseUrl = baseUrl,
            model = model,
            apiKey = apiKey,
        ))
    }
}
