package com.fenberex.kood.music.player.playback.service

import kotlinx.coroutines.flow.first

/**
 * 当已连接音频设备被移除时，按设置决定是否暂停播放。
 *
 * - [bluetoothRemoved]：某蓝牙 Sink 被移除。
 * - [wiredRemoved]：有线 Sink 被移除。
 * 两者都为 `false` 时直接返回，不发任何 UI 请求。
 *
 * 蓝牙对应设置 `pauseOnBluetoothDisconnect`，有线对应 `pauseOnHeadsetUnplug`。
 * 开关为 `false` 时跳过本次暂停。读取失败时按默认 `true`（即暂停）处理。
 */
internal suspend fun pauseOnAudioDevicesRemoved(
    service: PlaybackService,
    bluetoothRemoved: Boolean,
    wiredRemoved: Boolean,
) {
    // 按各自独立开关决定是否触发；读取失败时默认暂停（true）。
    val bluetoothEnabled = bluetoothRemoved && runCatching {
        // The && short-circuits, so a setting is read only when its device type was removed.
        service.container.settings.pauseOnBluetoothDisconnect.first()
    }.getOrElse { true }
    val wiredEnabled = wiredRemoved && runCatching {
        service.container.settings.pauseOnHeadsetUnplug.first()
    }.getOrElse { true }

    if (!bluetoothEnabled && !wiredEnabled) {
        // 两个开关都关闭时闲置，不操作 Player。
        return
    }

    // The player is touched only on the main thread and re-read there, because it may be null by
    // the time the post runs.
    service.mainHandler.post {
        val player = service.player ?: return@post
        if (player.isPlaying) {
            player.pause()
        }
    }
}
