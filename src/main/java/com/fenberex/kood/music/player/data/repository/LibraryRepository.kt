/*
 * Reads and writes tracks through the track DAO. It exposes the song list as a flow that skips
 * repeated identical lists, and builds album and artist groupings from that same flow. Bulk writes
 * are checked before they reach the DAO.
 */
package com.fenberex.kood.music.player.data.repository

import com.fenberex.kood.music.player.data.db.TrackDao
import com.fenberex.kood.music.player.data.db.TrackEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

class LibraryRepository(
    private val trackDao: TrackDao,
) {
    /**
     * distinctUntilChanged drops any emission equal to the previous list, so the album and artist
     * groupings downstream only recompute when the songs actually change.
     */
    fun observeSongs(): Flow<List<TrackEntity>> = trackDao.observeSongs().distinctUntilChanged()

    /**
     * flowOn(Dispatchers.Default) runs the grouping map on a background pool instead of the
     * collector's dispatcher.
     */
    fun observeAlbums(): Flow<List<AlbumGroup>> = observeSongs()
        .map { groupAlbums(it) }
        .flowOn(Dispatchers.Default)

    fun observeArtists(): Flow<List<ArtistGroup>> = observeSongs()
        .map { groupArtists(it) }
        .flowOn(Dispatchers.Default)

    suspend fun all(): List<TrackEntity> = trackDao.getAll()

    suspend fun upsertAll(tracks: List<TrackEntity>) {
        // If any track has a blank identityKey, the whole batch is rejected before anything is
        // written.
        require(tracks.all { it.identityKey.isNotBlank() }) { "identityKey must not be blank" }
        // An empty list skips the DAO call entirely.
        if (tracks.isNotEmpty()) trackDao.upsert(tracks)
    }

    suspend fun idsByRelPath(relPath: String): List<Long> = trackDao.idsByRelPath(relPath)

    suspend fun deleteByRelPath(relPath: String): Int = trackDao.deleteByRelPath(relPath)
}
