/*
 * Flow of the privacy-acknowledged flag: collecting it collects the preferences flow through
 * AiPrivacyAcknowledgedCollector, giving one Boolean per snapshot.
 */
package com.fenberex.kood.music.player.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AiPrivacyAcknowledgedFlow(
    private val flow: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        flow.collect(AiPrivacyAcknowledgedCollector(collector))
    }
}
