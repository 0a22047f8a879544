/*
 * Converts each preferences snapshot into a ThemeMode by passing the stored name, which is null
 * when unset, to parseThemeMode and emitting its result.
 */
package com.fenberex.kood.music.player.data.settings

import androidx.datastore.preferences.core.Preferences
import com.fenberex.kood.music.player.ui.theme.ThemeMode
import kotlinx.coroutines.flow.FlowCollector

class ThemeModeCollector(
    private val collector: FlowCollector<ThemeMode>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(parseThemeMode(value[SettingsRepository.KEY_THEME_MODE]))
    }
}
