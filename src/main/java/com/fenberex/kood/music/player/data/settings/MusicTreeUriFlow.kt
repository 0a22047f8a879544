/*
 * Wraps a preferences flow so each collection yields the nullable music tree URI via
 * MusicTreeUriCollector, one per snapshot.
 */
package com.fenberex.kood.music.player.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MusicTreeUriFlow(
    private val flow: Flow<Preferences>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        flow.collect(MusicTreeUriCollector(collector))
    }
}
