/*
 * Presents an upstream Preferences flow as a Boolean flow: each collect call subscribes upstream
 * with a new ChargingOnlyLosslessCollector, which does the mapping and defaulting.
 */
package com.fenberex.kood.music.player.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * 由偏好流得到的「仅充电时无损转换」开关流。
 */
internal class ChargingOnlyLosslessFlow(
    private val upstream: Flow<Preferences>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(ChargingOnlyLosslessCollector(collector))
    }
}
