/*
 * Renames the playlist through the repository; a null id or any thrown error is silently dropped.
 */
package com.fenberex.kood.music.player.ui.detail

import com.fenberex.kood.music.player.data.repository.PlaylistRepository

internal suspend fun renamePlaylist(
    repository: PlaylistRepository,
    playlistId: Long?,
    name: String,
) {
    runCatching { repository.rename(requireNotNull(playlistId), name) }
}
