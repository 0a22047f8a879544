/*
 * Turns each emitted Preferences into the charging-only lossless conversion flag and passes it
 * downstream, using true when the key is unset.
 */
package com.fenberex.kood.music.player.data.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

/**
 * 把偏好映射为「仅充电时无损转换」开关并向下游发射，未设置时为 true。
 */
internal class ChargingOnlyLosslessCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[SettingsRepository.KEY_CHARGING_ONLY_LOSSLESS_CONVERSION] ?: true)
    }
}
