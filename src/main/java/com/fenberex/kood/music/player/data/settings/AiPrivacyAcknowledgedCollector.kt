/*
 * Maps each preferences snapshot to the privacy-acknowledged flag, emitting false when the key has
 * never been written.
 */
package com.fenberex.kood.music.player.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class AiPrivacyAcknowledgedCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsRepository.KEY_AI_PRIVACY_ACKNOWLEDGED] ?: false)
    }
}
