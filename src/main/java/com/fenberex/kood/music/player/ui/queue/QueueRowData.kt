package com.fenberex.kood.music.player.ui.queue

/**
 * UI model for a queue entry.
 */
data class QueueRowData(
    val trackId: Long,
    val title: String,
    val artist: String,
    val artHash: String?,
)
