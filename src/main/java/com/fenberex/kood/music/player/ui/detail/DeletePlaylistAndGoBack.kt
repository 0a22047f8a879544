/*
 * Deletes the playlist and calls onBack only when delete returns true; a null id or any thrown
 * error counts as false.
 */
package com.fenberex.kood.music.player.ui.detail

import com.fenberex.kood.music.player.data.repository.PlaylistRepository

internal suspend fun deletePlaylistAndGoBack(
    onBack: () -> Unit,
    repository: PlaylistRepository,
    playlistId: Long?,
) {
    val deleted = runCatching { repository.delete(requireNotNull(playlistId)) }.getOrDefault(false)
    if (deleted) onBack()
}
