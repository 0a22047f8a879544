package com.fenberex.kood.music.player.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
abstract class PlaylistDao {
    @Query("SELECT * FROM playlists ORDER BY created_at ASC")
    abstract fun observePlaylists(): Flow<List<PlaylistEntity>>

    @Query("SELECT * FROM playlists WHERE id = :id")
    abstract fun observePlaylist(id: Long): Flow<PlaylistEntity?>

    /**
     * Tracks in a playlist, ordered by position. Filters playable state after joining
     * with the track table.
     */
    @Query(
        "SELECT t.* FROM playlist_tracks pt " +
        "INNER JOIN tracks t ON t.id = pt.trackId " +
        "WHERE pt.playlistId = :playlistId AND t.isPlayable = 1 " +
        "ORDER BY pt.position ASC"
    )
    /**
     * Skips unplayable tracks, so stored positions may have gaps.
     */
    abstract fun observeTracks(playlistId: Long): Flow<List<TrackEntity>>

    /** All tracks in a playlist, INCLUDING unplayable ones. */
    @Query(
        "SELECT t.* FROM playlist_tracks pt " +
        "INNER JOIN tracks t ON t.id = pt.trackId " +
        "WHERE pt.playlistId = :playlistId " +
        "ORDER BY pt.position ASC"
    )
    abstract fun observeTracksIncludingMissing(playlistId: Long): Flow<List<TrackEntity>>

    @Query(
        "SELECT pt.trackId FROM playlist_tracks pt " +
        "INNER JOIN tracks t ON t.id = pt.trackId " +
        "WHERE pt.playlistId = :playlistId AND t.isPlayable = 1 " +
        "ORDER BY pt.position ASC"
    )
    /**
     * Only playable ids. addTracks builds its duplicate set from this.
     */
    abstract suspend fun trackIds(playlistId: Long): List<Long>

    /**
     * Every id in the playlist, unplayable and missing ones included. Removes and moves rewrite
     * the whole list from this, so no row is dropped.
     */
    @Query("SELECT trackId FROM playlist_tracks WHERE playlistId = :playlistId ORDER BY position ASC")
    abstract suspend fun allTrackIds(playlistId: Long): List<Long>

    /**
     * Throws on a constraint conflict instead of skipping the row.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    abstract suspend fun insert(playlist: PlaylistEntity): Long

    /**
     * Rows that hit a constraint conflict are dropped without error.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract suspend fun insertTracks(items: List<PlaylistTrackEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertTracksReplacing(items: List<PlaylistTrackEntity>)

    @Query("DELETE FROM playlist_tracks WHERE playlistId = :playlistId")
    abstract suspend fun deleteAllTracks(playlistId: Long)

    /**
     * Add [trackIds] to a playlist. Filters duplicates (both against existing rows
     * and within the input), then assigns consecutive positions starting at
     * [nextPosition].
     */
    suspend fun addTracks(playlistId: Long, trackIds: List<Long>) {
        // An empty list runs no queries.
        if (trackIds.isEmpty()) return
        // Seeding the set with existing ids and adding each input id means repeats within trackIds
        // are also skipped. This set holds only playable ids.
        val existing = trackIds(playlistId).toHashSet()
        // MAX(position) + 1 counts unplayable rows too, so positions 0, 1, 4 give 5 and an empty
        // playlist gives 0. New positions never reuse a stored one.
        var nextPos = nextPosition(playlistId)
        val toInsert = ArrayList<PlaylistTrackEntity>(trackIds.size)
        for (id in trackIds) {
            if (existing.add(id)) {
                toInsert.add(PlaylistTrackEntity(playlistId, id, nextPos))
                nextPos++
            }
        }
        if (toInsert.isEmpty()) return
        insertTracks(toInsert)
    }

    /**
     * Replace the playlist's track list with [trackIds] in the given order. Delete and insert
     * commit together, so no reader sees an emptied playlist.
     */
    @Transaction
    open suspend fun rewriteTracks(playlistId: Long, trackIds: List<Long>) {
        // Positions restart at 0 in input order, so [7, 3] stores 7 at position 0 and 3 at
        // position 1.
        deleteAllTracks(playlistId)
        if (trackIds.isEmpty()) return
        insertTracksReplacing(
            trackIds.mapIndexed { idx, id ->
                PlaylistTrackEntity(playlistId, id, idx)
            }
        )
    }

    /**
     * Without ORDER BY, the row returned is unspecified if several are flagged.
     */
    @Query("SELECT id FROM playlists WHERE is_favorites = 1 LIMIT 1")
    abstract suspend fun favoritesId(): Long?

    @Query("SELECT COALESCE(MAX(position) + 1, 0) FROM playlist_tracks WHERE playlistId = :playlistId")
    abstract suspend fun nextPosition(playlistId: Long): Int

    /** Returns the favorites playlist id, inserting one if it doesn't exist yet. */
    suspend fun ensureFavorites(): Long {
        // The seeded row is found here. Only when no flagged row exists is a new one inserted with
        // the current time.
        favoritesId()?.let { return it }
        return insert(
            PlaylistEntity(
                name = PlaylistEntity.FAVORITES_NAME,
                createdAt = System.currentTimeMillis(),
                isFavorites = true
            )
        )
    }

    /**
     * Returns the number of rows deleted. It is 0 for the favorites playlist or an unknown id, so
     * favorites never go through here.
     */
    @Query("DELETE FROM playlists WHERE id = :id AND is_favorites = 0")
    abstract suspend fun deleteNonFavorites(id: Long): Int

    /**
     * Returns the number of rows changed. It is 0 for the favorites playlist or an unknown id.
     */
    @Query("UPDATE playlists SET name = :name WHERE id = :id AND is_favorites = 0")
    abstract suspend fun renameNonFavorites(id: Long, name: String): Int

    @Query(
        "SELECT pt.playlistId, t.artHash, pt.position FROM playlist_tracks pt " +
        "INNER JOIN tracks t ON t.id = pt.trackId " +
        "WHERE t.isPlayable = 1 " +
        "ORDER BY pt.playlistId ASC, pt.position ASC"
    )
    /**
     * Rows come sorted by playlist, then position, so the first row per playlist is its earliest
     * playable track.
     */
    abstract fun observePlaylistArt(): Flow<List<PlaylistArtRow>>
}
