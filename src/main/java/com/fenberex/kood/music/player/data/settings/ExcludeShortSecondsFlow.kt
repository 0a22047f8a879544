/*
 * Adapts a preferences flow into an Int flow by routing every collection through
 * ExcludeShortSecondsCollector; the class keeps no state between collections.
 */
package com.fenberex.kood.music.player.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ExcludeShortSecondsFlow(
    private val flow: Flow<Preferences>,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        flow.collect(ExcludeShortSecondsCollector(collector))
    }
}
