package com.fenberex.kood.music.player.data.lossless

import com.fenberex.kood.music.player.data.db.TrackEntity

/**
 * Trims and lowercases first, so " ALAC " maps to ALAC; null or any other value gives null.
 */
fun losslessFormatFor(format: String?): LosslessFormat? =
    when (format?.trim()?.lowercase()) {
        "alac" -> LosslessFormat.ALAC
        else -> null
    }

/** 触发转换前的轻量前置判断：支持格式且有正时长。 */
fun TrackEntity.isLosslessConvertible(): Boolean =
    durationMs > 0L && losslessFormatFor(format) != null
