/*
 * Forwards the exclude-short-seconds setting from each preferences snapshot, emitting 0 when
 * unset; unchanged snapshots still produce a repeated emission.
 */
package com.fenberex.kood.music.player.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ExcludeShortSecondsCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsRepository.KEY_EXCLUDE_SHORT_SECONDS] ?: 0)
    }
}
