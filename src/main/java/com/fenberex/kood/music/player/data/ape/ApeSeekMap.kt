/*
 * Reports a fixed duration and accepts any time; each seek point carries the requested time at
 * byte 0, so the decoder does the real positioning.
 */
package com.fenberex.kood.music.player.data.ape

import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.SeekPoint

/**
 * APE 的 [SeekMap]：总是可定位，直接返回目标时间、字节位置 0 的单个 seek 点；
 * 实际定位由 [ApeExtractor.seek] 交给解码器完成。
 */
internal class ApeSeekMap(
    private val durationUs: Long,
) : SeekMap {

    override fun isSeekable(): Boolean = true

    override fun getDurationUs(): Long = durationUs

    override fun getSeekPoints(timeUs: Long): SeekMap.SeekPoints =
        SeekMap.SeekPoints(SeekPoint(timeUs, 0L))
}
