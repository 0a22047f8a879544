package com.fenberex.kood.music.player.data.tag

/**
 * 批量写入的结果。
 *
 * @property failed 失败项列表（id, 错误摘要）。
 */
data class BatchResult(
    val success: Int,
    val failed: List<Pair<Long, String>>,
)
