/*
 * Preferences edit function that stores the chosen ThemeMode as its enum name, which
 * ThemeModeCollector later reads back through parseThemeMode.
 */
package com.fenberex.kood.music.player.data.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.fenberex.kood.music.player.ui.theme.ThemeMode

internal class SetThemeModeEdit(
    private val mode: ThemeMode,
) : suspend (MutablePreferences) -> Unit {
    override suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[SettingsRepository.KEY_THEME_MODE] = mode.name
    }
}
