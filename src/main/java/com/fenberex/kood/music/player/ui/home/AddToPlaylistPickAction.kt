/*
 * Click handler for one existing playlist row. It forwards that playlist's id to onPick, using the
 * summary bound at construction.
 */
package com.fenberex.kood.music.player.ui.home

import com.fenberex.kood.music.player.data.repository.PlaylistSummary

/** 选择已有歌单的点击回调。 */
internal class AddToPlaylistPickAction(
    private val onPick: (Long) -> Unit,
    private val summary: PlaylistSummary,
) : () -> Unit {
    override fun invoke() {
        onPick(summary.playlist.id)
    }
}
