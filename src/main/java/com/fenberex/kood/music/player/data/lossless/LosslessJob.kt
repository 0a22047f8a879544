package com.fenberex.kood.music.player.data.lossless

/** 曲目转换状态。 */
data class LosslessJob(
    val trackId: Long,
    val title: String,
    val state: LosslessState,
)
