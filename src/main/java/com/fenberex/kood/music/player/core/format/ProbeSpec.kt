package com.fenberex.kood.music.player.core.format

/** 探测得到的音频规格。字段为 null 表示未知或无法判定。 */
data class ProbeSpec(
    val format: String,
    val bitDepth: Int?,
    val sampleRate: Int?,
    val channels: Int?,
    val durationMs: Long? = null,
)
