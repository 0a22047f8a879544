/*
 * Asks the repository to move one playlist track to another track's place by id. The call runs
 * inside runCatching, so any exception it throws is swallowed and the caller sees no error.
 */
package com.fenberex.kood.music.player.ui.detail

import com.fenberex.kood.music.player.data.repository.PlaylistRepository

internal suspend fun moveTrackInPlaylist(
    repository: PlaylistRepository,
    playlistId: Long,
    fromTrackId: Long,
    toTrackId: Long,
) {
    runCatching {
        repository.moveTrackByIds(playlistId, fromTrackId, toTrackId)
    }
}
