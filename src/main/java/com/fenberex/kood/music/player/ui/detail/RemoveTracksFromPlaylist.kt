/*
 * Removes each given track from the playlist with one repository call per id, in the set's
 * iteration order; an empty set does nothing.
 */
package com.fenberex.kood.music.player.ui.detail

import com.fenberex.kood.music.player.data.repository.PlaylistRepository

internal suspend fun removeTracksFromPlaylist(
    trackIds: Set<Long>,
    repository: PlaylistRepository,
    playlistId: Long,
) {
    for (trackId in trackIds) {
        // A throwing call ends the loop, so the later ids are never tried.
        repository.removeTrack(playlistId, trackId)
    }
}
