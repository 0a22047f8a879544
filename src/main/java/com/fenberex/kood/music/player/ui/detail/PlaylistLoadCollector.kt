/*
 * Adapts a flow of nullable playlists into PlaylistLoad values by wrapping each emission,
 * including null, with a true flag and forwarding it downstream.
 */
package com.fenberex.kood.music.player.ui.detail

import com.fenberex.kood.music.player.data.db.PlaylistEntity
import kotlinx.coroutines.flow.FlowCollector

private class PlaylistLoadCollector(
    private val collector: FlowCollector<PlaylistLoad>,
) : FlowCollector<PlaylistEntity?> {
    override suspend fun emit(value: PlaylistEntity?) {
        collector.emit(PlaylistLoad(true, value))
    }
}
