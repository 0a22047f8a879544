/*
 * Exposes app settings held in a Preferences DataStore as typed flows and writes them back through
 * suspend setters. Each read flow maps the shared dataStore.data stream and uses a per-key default
 * when the key is absent, while the two top-level parse functions turn stored enum names back into
 * values. Each setter runs one dataStore.edit transaction, and some validate their input first and
 * throw before writing. The AI settings are the only group written together in one edit, and the
 * API key goes through encryptApiKey on write and decryptApiKey on read.
 */
package com.fenberex.kood.music.player.data.settings

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import com.fenberex.kood.music.player.ai.AiConfig
import com.fenberex.kood.music.player.ai.AiProvider
import com.fenberex.kood.music.player.playback.PlayMode
import com.fenberex.kood.music.player.ui.theme.ThemeMode

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * Compares the stored name exactly, case included, with ThemeMode entry names; null or a name that
 * no longer exists gives SettingsDefaults.THEME_MODE instead of throwing.
 */
fun parseThemeMode(storedName: String?): ThemeMode {
    return ThemeMode.entries.firstOrNull { it.name == storedName } ?: SettingsDefaults.THEME_MODE
}

/**
 * Same lookup as parseThemeMode, applied to PlayMode, with SettingsDefaults.DEFAULT_PLAY_MODE as
 * the fallback.
 */
fun parsePlayMode(storedName: String?): PlayMode {
    return PlayMode.entries.firstOrNull { it.name == storedName } ?: SettingsDefaults.DEFAULT_PLAY_MODE
}

class SettingsRepository(private val dataStore: DataStore<Preferences>) {
    /**
     * Internal so that other classes in the module, such as ChargingOnlyLosslessCollector, read
     * the same keys. The string in each key is its stored name, so renaming one leaves earlier
     * values unread and readers fall back to their defaults.
     */
    internal companion object {
        val KEY_THEME_MODE = stringPreferencesKey("theme_mode")
        val KEY_MUSIC_TREE_URI = stringPreferencesKey("music_tree_uri")
        val KEY_LYRICS_FONT_SIZE = intPreferencesKey("lyrics_font_size")
        val KEY_DEFAULT_PLAY_MODE = stringPreferencesKey("default_play_mode")
        val KEY_SMART_SHUFFLE_ENABLED = booleanPreferencesKey("smart_shuffle_enabled")
        val KEY_PAUSE_ON_HEADSET_UNPLUG = booleanPreferencesKey("pause_on_headset_unplug")
        val KEY_PAUSE_ON_BLUETOOTH_DISCONNECT = booleanPreferencesKey("pause_on_bluetooth_disconnect")
        val KEY_BACKGROUND_GUIDE_ACKNOWLEDGED = booleanPreferencesKey("background_guide_acknowledged")
        val KEY_CHARGING_ONLY_LOSSLESS_CONVERSION = booleanPreferencesKey("charging_only_lossless_conversion")
        val KEY_EXCLUDE_SHORT_SECONDS = intPreferencesKey("exclude_short_seconds")
        val KEY_AI_ENABLED = booleanPreferencesKey("ai_enabled")
        val KEY_AI_PROVIDER = stringPreferencesKey("ai_provider")
        val KEY_AI_BASE_URL = stringPreferencesKey("ai_base_url")
        val KEY_AI_MODEL = stringPreferencesKey("ai_model")
        val KEY_AI_API_KEY_CIPHER = stringPreferencesKey("ai_api_key_cipher")
        val KEY_AI_PRIVACY_ACKNOWLEDGED = booleanPreferencesKey("ai_privacy_acknowledged")
    }

    /**
     * Every flow below maps the same dataStore.data stream, so each one emits again when any
     * preference changes. An absent or unknown theme name falls back to the first declared
     * ThemeMode entry.
     */
    val themeMode: Flow<ThemeMode> = dataStore.data.map { prefs ->
        prefs[KEY_THEME_MODE]
            ?.let { name -> ThemeMode.entries.firstOrNull { it.name == name } }
            ?: ThemeMode.entries.first()
    }
    /**
     * Emits null until a URI is saved, and again after setMusicTreeUri(null) removes the key.
     */
    val musicTreeUri: Flow<String?> = dataStore.data.map { prefs -> prefs[KEY_MUSIC_TREE_URI] }
    /**
     * Uses 18 when unset, and setLyricsFontSize stores only positive values.
     */
    val lyricsFontSize: Flow<Int> = dataStore.data.map { prefs -> prefs[KEY_LYRICS_FONT_SIZE] ?: 18 }
    /**
     * An absent or unknown name falls back to the first declared PlayMode entry.
     */
    val defaultPlayMode: Flow<PlayMode> = dataStore.data.map { prefs ->
        prefs[KEY_DEFAULT_PLAY_MODE]
            ?.let { name -> PlayMode.entries.firstOrNull { it.name == name } }
            ?: PlayMode.entries.first()
    }
    val smartShuffleEnabled: Flow<Boolean> = dataStore.data.map { prefs -> prefs[KEY_SMART_SHUFFLE_ENABLED] ?: false }
    val pauseOnHeadsetUnplug: Flow<Boolean> = dataStore.data.map { prefs -> prefs[KEY_PAUSE_ON_HEADSET_UNPLUG] ?: true }
    val pauseOnBluetoothDisconnect: Flow<Boolean> =
        dataStore.data.map { prefs -> prefs[KEY_PAUSE_ON_BLUETOOTH_DISCONNECT] ?: true }
    val backgroundGuideAcknowledged: Flow<Boolean> =
        dataStore.data.map { prefs -> prefs[KEY_BACKGROUND_GUIDE_ACKNOWLEDGED] ?: false }
    /**
     * Same key and default of true as ChargingOnlyLosslessCollector uses.
     */
    val chargingOnlyLosslessConversion: Flow<Boolean> =
        dataStore.data.map { prefs -> prefs[KEY_CHARGING_ONLY_LOSSLESS_CONVERSION] ?: true }
    /**
     * Uses 0 when unset, which is also the lowest value setExcludeShortSeconds accepts.
     */
    val excludeShortSeconds: Flow<Int> = dataStore.data.map { prefs -> prefs[KEY_EXCLUDE_SHORT_SECONDS] ?: 0 }
    /**
     * The provider resolves the same way as the enum flows above. The base URL and model fall back
     * to provider defaults only when their key is missing, so a CUSTOM provider saved with an
     * empty URL reads back as an empty string. A missing cipher gives a null apiKey. flowOn runs
     * this mapping, decryptApiKey included, on the IO dispatcher.
     */
    val aiConfig: Flow<AiConfig> = dataStore.data.map { prefs ->
        val provider = prefs[KEY_AI_PROVIDER]
            ?.let { name -> AiProvider.entries.firstOrNull { it.name == name } }
            ?: AiProvider.entries.first()
        AiConfig(
            enabled = prefs[KEY_AI_ENABLED] ?: false,
            provider = provider,
            baseUrl = prefs[KEY_AI_BASE_URL] ?: provider.defaultBaseUrl,
            model = prefs[KEY_AI_MODEL] ?: provider.defaultModel,
            apiKey = prefs[KEY_AI_API_KEY_CIPHER]?.let { decryptApiKey(it) },
        )
    }.flowOn(Dispatchers.IO)
    val aiPrivacyAcknowledged: Flow<Boolean> =
        dataStore.data.map { prefs -> prefs[KEY_AI_PRIVACY_ACKNOWLEDGED] ?: false }

    suspend fun setThemeMode(mode: ThemeMode) {
        dataStore.edit { prefs ->
            prefs[KEY_THEME_MODE] = mode.name
        }
    }

    /**
     * Null deletes the key instead of storing an empty string, so musicTreeUri emits null.
     */
    suspend fun setMusicTreeUri(uri: String?) {
        dataStore.edit { prefs ->
            if (uri == null) {
                prefs.remove(KEY_MUSIC_TREE_URI)
            } else {
                prefs[KEY_MUSIC_TREE_URI] = uri
            }
        }
    }

    suspend fun setLyricsFontSize(sp: Int) {
        // Throws IllegalArgumentException before any write, so a size of 0 or below never reaches
        // storage.
        require(sp > 0) { "lyrics font size must be positive, was $sp" }
        dataStore.edit { prefs ->
            prefs[KEY_LYRICS_FONT_SIZE] = sp
        }
    }

    suspend fun setDefaultPlayMode(mode: PlayMode) {
        dataStore.edit { prefs ->
            prefs[KEY_DEFAULT_PLAY_MODE] = mode.name
        }
    }

    suspend fun setSmartShuffleEnabled(enabled: Boolean) {
        dataStore.edit { prefs ->
            prefs[KEY_SMART_SHUFFLE_ENABLED] = enabled
        }
    }

    suspend fun setPauseOnHeadsetUnplug(enabled: Boolean) {
        dataStore.edit { prefs ->
            prefs[KEY_PAUSE_ON_HEADSET_UNPLUG] = enabled
        }
    }

    suspend fun setPauseOnBluetoothDisconnect(enabled: Boolean) {
        dataStore.edit { prefs ->
            prefs[KEY_PAUSE_ON_BLUETOOTH_DISCONNECT] = enabled
        }
    }

    /**
     * Only ever writes true, and no method in this class sets it back to false.
     */
    suspend fun setBackgroundGuideAcknowledged() {
        dataStore.edit { prefs ->
            prefs[KEY_BACKGROUND_GUIDE_ACKNOWLEDGED] = true
        }
    }

    suspend fun setChargingOnlyLosslessConversion(enabled: Boolean) {
        dataStore.edit { prefs ->
            prefs[KEY_CHARGING_ONLY_LOSSLESS_CONVERSION] = enabled
        }
    }

    suspend fun setExcludeShortSeconds(seconds: Int) {
        // Zero is allowed and matches the unset default; a negative value throws before the edit
        // starts.
        require(seconds >= 0) { "exclude threshold must not be negative, was $seconds" }
        dataStore.edit { prefs ->
            prefs[KEY_EXCLUDE_SHORT_SECONDS] = seconds
        }
    }

    /**
     * Persists [config]. Blank base URL / model fall back to the provider
     * defaults (or stay empty for a custom provider); a blank API key clears
     * any previously stored key. The API key is encrypted on the IO dispatcher.
     */
    suspend fun setAiConfig(config: AiConfig) {
        // Example: for a provider other than CUSTOM, a baseUrl of "  " trims to empty and becomes
        // provider.defaultBaseUrl. For CUSTOM it is stored as an empty string, and aiConfig
        // returns that unchanged.
        val isCustom = config.provider == AiProvider.CUSTOM
        val baseUrl = config.baseUrl.trim().ifEmpty {
            if (isCustom) "" else config.provider.defaultBaseUrl
        }
        val model = config.model.trim().ifEmpty {
            if (isCustom) "" else config.provider.defaultModel
        }
        // A null key and a blank key both give a null cipher, which removes any stored key below.
        // The cipher is computed before the edit begins, so the transaction only assigns values
        // that are already prepared.
        val newKeyCipher = config.apiKey
            ?.takeUnless { it.isBlank() }
            ?.let { withContext(Dispatchers.IO) { encryptApiKey(it) } }
        // All AI fields are written in one edit, so an aiConfig collector never sees a new
        // provider paired with the old URL or model.
        dataStore.edit { prefs ->
            prefs[KEY_AI_ENABLED] = config.enabled
            prefs[KEY_AI_PROVIDER] = config.provider.name
            prefs[KEY_AI_BASE_URL] = baseUrl
            prefs[KEY_AI_MODEL] = model
            if (newKeyCipher == null) {
                prefs.remove(KEY_AI_API_KEY_CIPHER)
            } else {
                prefs[KEY_AI_API_KEY_CIPHER] = newKeyCipher
            }
        }
    }

    /**
     * Only ever writes true, the same as setBackgroundGuideAcknowledged.
     */
    suspend fun setAiPrivacyAcknowledged() {
        dataStore.edit { prefs ->
            prefs[KEY_AI_PRIVACY_ACKNOWLEDGED] = true
        }
    }
}
