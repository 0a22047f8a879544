/*
 * Emits the stored music tree URI string from each preferences snapshot, passing null through when
 * the key is absent.
 */
package com.fenberex.kood.music.player.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MusicTreeUriCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsRepository.KEY_MUSIC_TREE_URI])
    }
}
