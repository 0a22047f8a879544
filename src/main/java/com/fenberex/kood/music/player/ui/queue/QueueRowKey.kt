package com.fenberex.kood.music.player.ui.queue

// Item key for a queue row: track id plus position.
internal object QueueRowKey : (Int, QueueRowData) -> Any {
    override fun invoke(
        index: Int,
        row: QueueRowData,
    ): Any {
        // Index keeps duplicate tracks distinct, e.g. keys 7:0 and 7:3.
        return "${row.trackId}:$index"
    }
}
