/*
 * Exposes a preferences flow as a flow of AiConfig. Each collect wraps the downstream collector in
 * AiConfigCollector, so the mapping runs once per snapshot.
 */
package com.fenberex.kood.music.player.data.settings

import androidx.datastore.preferences.core.Preferences
import com.fenberex.kood.music.player.ai.AiConfig
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AiConfigFlow(
    private val flow: Flow<Preferences>,
) : Flow<AiConfig> {
    override suspend fun collect(collector: FlowCollector<AiConfig>) {
        flow.collect(AiConfigCollector(collector))
    }
}
