/*
 * Stores equalizer state in a Preferences DataStore under three keys: an enabled flag, the current
 * band gains as an encoded string, and the user's custom presets as another encoded string.
 * Readers collect flows mapped from dataStore.data, so each write re-emits every flow. The preset
 * operations decode the stored list, change it with a helper, and re-encode it inside one edit
 * block, so concurrent edits do not overwrite each other. Built-in presets are never written; they
 * are added only when presets is read.
 */
package com.fenberex.kood.music.player.data.settings

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey

import com.fenberex.kood.music.player.playback.dsp.BuiltInEqPresets
import com.fenberex.kood.music.player.playback.dsp.EqConfig
import com.fenberex.kood.music.player.playback.dsp.EqPreset
import com.fenberex.kood.music.player.playback.dsp.decodeCustomPresets
import com.fenberex.kood.music.player.playback.dsp.decodeGains
import com.fenberex.kood.music.player.playback.dsp.deletePreset
import com.fenberex.kood.music.player.playback.dsp.encodeCustomPresets
import com.fenberex.kood.music.player.playback.dsp.encodeGains
import com.fenberex.kood.music.player.playback.dsp.eqConfigOf
import com.fenberex.kood.music.player.playback.dsp.renamePreset
import com.fenberex.kood.music.player.playback.dsp.saveAsPreset

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class EqSettingsRepository(
    private val dataStore: DataStore<Preferences>
) {

    /**
     * An absent key reads as false, so a fresh install starts with the equalizer off.
     */
    val enabled: Flow<Boolean> = dataStore.data.map { it[KEY_ENABLED] ?: false }

    val currentGains: Flow<List<Float>> = dataStore.data.map { prefs ->
        decodeGains(prefs[KEY_CURRENT_GAINS])
    }

    /**
     * Built-in presets come first, followed by the custom presets in their decoded order.
     */
    val presets: Flow<List<EqPreset>> = dataStore.data.map { prefs ->
        BuiltInEqPresets.ALL + decodeCustomPresets(prefs[KEY_CUSTOM_PRESETS])
    }

    /**
     * Both values come from the same preferences snapshot, so the flag and gains in one emitted
     * config always belong to a single stored state.
     */
    val currentConfig: Flow<EqConfig> = dataStore.data.map { prefs ->
        eqConfigOf(
            enabled = prefs[KEY_ENABLED] ?: false,
            gainsDb = decodeGains(prefs[KEY_CURRENT_GAINS])
        )
    }

    suspend fun setEnabled(enabled: Boolean) {
        dataStore.edit { prefs ->
            prefs[KEY_ENABLED] = enabled
        }
    }

    suspend fun saveCurrent(gains: List<Float>) {
        // Encoding happens before the edit, so the transaction block holds only the single write.
        val encoded = encodeGains(gains)
        dataStore.edit { prefs ->
            prefs[KEY_CURRENT_GAINS] = encoded
        }
    }

    suspend fun saveAs(name: String, gains: List<Float>) {
        // A name made only of spaces, such as "  ", fails here with IllegalArgumentException
        // before anything is written, but saveAsPreset receives the name untrimmed.
        require(name.trim().isNotEmpty()) { "preset name must not be blank" }
        dataStore.edit { prefs ->
            val current = decodeCustomPresets(prefs[KEY_CUSTOM_PRESETS])
            val updated = saveAsPreset(current, name, gains)
            prefs[KEY_CUSTOM_PRESETS] = encodeCustomPresets(updated)
        }
    }

    suspend fun rename(old: String, new: String) {
        dataStore.edit { prefs ->
            val current = decodeCustomPresets(prefs[KEY_CUSTOM_PRESETS])
            val updated = renamePreset(current, old, new)
            prefs[KEY_CUSTOM_PRESETS] = encodeCustomPresets(updated)
        }
    }

    suspend fun delete(name: String) {
        dataStore.edit { prefs ->
            val current = decodeCustomPresets(prefs[KEY_CUSTOM_PRESETS])
            val updated = deletePreset(current, name)
            prefs[KEY_CUSTOM_PRESETS] = encodeCustomPresets(updated)
        }
    }

    private companion object {
        val KEY_ENABLED = booleanPreferencesKey("eq_enabled")
        val KEY_CURRENT_GAINS = stringPreferencesKey("eq_current_gains")
        val KEY_CUSTOM_PRESETS = stringPreferencesKey("eq_custom_presets")
    }
}
