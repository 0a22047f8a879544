/*
 * Presents a preferences flow as a ThemeMode flow; collecting it collects the upstream through
 * ThemeModeCollector, so the stored name is parsed per snapshot.
 */
package com.fenberex.kood.music.player.data.settings

import androidx.datastore.preferences.core.Preferences
import com.fenberex.kood.music.player.ui.theme.ThemeMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ThemeModeFlow(
    private val flow: Flow<Preferences>,
) : Flow<ThemeMode> {
    override suspend fun collect(collector: FlowCollector<ThemeMode>) {
        flow.collect(ThemeModeCollector(collector))
    }
}
