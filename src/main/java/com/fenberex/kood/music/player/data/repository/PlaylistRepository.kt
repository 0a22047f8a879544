/*
 * Exposes playlists as Room-backed flows and applies playlist edits after checking their input.
 * Most reads pass DAO flows straight through. The summary flow joins two DAO streams off the main
 * thread. Reorders and removals read the playlist's full id list, compute a new list with removeId
 * or moveIdToId, and write it back only if it changed. addTracksToPlaylist, removeTrack and
 * toggleFavorite keep favorites membership and each track's favorite flag in step, but addTracks
 * leaves the flag alone.
 */
package com.fenberex.kood.music.player.data.repository

import com.fenberex.kood.music.player.data.db.PlaylistDao
import com.fenberex.kood.music.player.data.db.PlaylistEntity
import com.fenberex.kood.music.player.data.db.TrackDao
import com.fenberex.kood.music.player.data.db.TrackEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn

/**
 * Playlist read/write operations backed by the Room DAOs.
 */
class PlaylistRepository(
    private val playlistDao: PlaylistDao,
    private val trackDao: TrackDao,
) {
    fun observePlaylists(): Flow<List<PlaylistEntity>> = playlistDao.observePlaylists()
    fun observePlaylist(id: Long): Flow<PlaylistEntity?> = playlistDao.observePlaylist(id)
    fun observePlaylistTracks(playlistId: Long): Flow<List<TrackEntity>> =
        playlistDao.observeTracks(playlistId)
    fun observePlaylistTracksIncludingMissing(playlistId: Long): Flow<List<TrackEntity>> =
        playlistDao.observeTracksIncludingMissing(playlistId)

    /**
     * Each playlist with its track count and up to 4 cover art hashes.
     */
    fun observeSummaries(): Flow<List<PlaylistSummary>> =
        combine(playlistDao.observePlaylists(), playlistDao.observePlaylistArt()) { playlists, art ->
            val artByPlaylist = art.groupBy { it.playlistId }
            // combine re-emits whenever either the playlist list or the art rows change, so counts
            // stay current.
            playlists.map { playlist ->
                val rows = artByPlaylist[playlist.id] ?: emptyList()
                // The count is every art row for the playlist, while null hashes are dropped
                // before take(4). For example, 6 rows with 2 null hashes give count 6 and 4
                // hashes. A playlist with no rows gets 0 and an empty list.
                PlaylistSummary(playlist, rows.size, rows.mapNotNull { it.artHash }.take(4))
            }
        }.flowOn(Dispatchers.Default)

    suspend fun create(name: String): Long {
        // A blank name throws, and the stored name is trimmed, so "  Rock " is saved as "Rock".
        require(name.isNotBlank()) { "playlist name must not be blank" }
        return playlistDao.insert(
            PlaylistEntity(name = name.trim(), createdAt = System.currentTimeMillis())
        )
    }

    suspend fun favoritesPlaylistId(): Long = playlistDao.ensureFavorites()

    /** The favorites playlist cannot be renamed. */
    suspend fun rename(id: Long, name: String): Boolean {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return false
        if (id <= 0L) return false
        // Unlike create, bad input here returns false instead of throwing. The favorites lookup
        // only runs for positive ids.
        if (id == playlistDao.favoritesId()) return false
        // The result is true only when the DAO reports at least one changed row, so an unknown id
        // gives false.
        return playlistDao.renameNonFavorites(id, trimmed) > 0
    }

    /** The favorites playlist cannot be deleted. */
    suspend fun delete(id: Long): Boolean {
        if (id <= 0L) return false
        if (id == playlistDao.favoritesId()) return false
        return playlistDao.deleteNonFavorites(id) > 0
    }

    suspend fun addTracks(playlistId: Long, trackIds: List<Long>) {
        require(playlistId > 0L) { "playlistId must be positive" }
        require(trackIds.all { it > 0L }) { "track ids must be positive" }
        playlistDao.addTracks(playlistId, trackIds)
    }

    /** Adding to the favorites playlist also marks the tracks as favorites. */
    suspend fun addTracksToPlaylist(playlistId: Long, trackIds: List<Long>) {
        require(playlistId > 0L) { "playlistId must be positive" }
        require(trackIds.all { it > 0L }) { "track ids must be positive" }
        // Each track's flag is set one update at a time before the rows are inserted.
        if (playlistId == playlistDao.ensureFavorites()) {
            for (trackId in trackIds) {
                trackDao.updateTrackFavorite(trackId, true)
            }
        }
        playlistDao.addTracks(playlistId, trackIds)
    }

    /** Removing from the favorites playlist also clears the track's favorite flag. */
    suspend fun removeTrack(playlistId: Long, trackId: Long) {
        val current = playlistDao.allTrackIds(playlistId)
        val updated = removeId(current, trackId)
        // The lists are compared by content, so a track that is not in the playlist causes no
        // write and no flag change.
        if (updated == current) return
        playlistDao.rewriteTracks(playlistId, updated)
        if (playlistId == playlistDao.favoritesId()) {
            trackDao.updateTrackFavorite(trackId, false)
        }
    }

    /** ID-based move: move [fromTrackId] to the position of [toTrackId] within the playlist. */
    suspend fun moveTrackByIds(playlistId: Long, fromTrackId: Long, toTrackId: Long): Boolean {
        val current = playlistDao.allTrackIds(playlistId)
        val updated = moveIdToId(current, fromTrackId, toTrackId)
        // Returns false without writing when the computed order equals the stored one.
        if (updated == current) return false
        playlistDao.rewriteTracks(playlistId, updated)
        return true
    }

    /**
     * Flips the track's favorite flag and keeps the favorites playlist in sync.
     * Returns the new state, or false if the track is unknown.
     */
    suspend fun toggleFavorite(trackId: Long): Boolean {
        // An unknown track returns false, the same value as a track that was just unfavorited.
        val current = trackDao.isFavorite(trackId) ?: return false
        val favorite = !current
        trackDao.updateTrackFavorite(trackId, favorite)
        val favoritesId = playlistDao.ensureFavorites()
        if (favorite) {
            playlistDao.addTracks(favoritesId, listOf(trackId))
        } else {
            // List minus an element drops only its first occurrence, so any duplicate entries of
            // the track stay.
            playlistDao.rewriteTracks(favoritesId, playlistDao.allTrackIds(favoritesId) - trackId)
        }
        return favorite
    }
}
