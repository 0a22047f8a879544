/*
 * Persists the playback queue as position-keyed rows and records the current track in
 * playback_state. replaceQueue rewrites the queue in one transaction, and loadTrackIds reads it
 * back in position order.
 */
package com.fenberex.kood.music.player.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
abstract class QueueDao {

    @Query("SELECT trackId FROM queue_items ORDER BY position ASC")
    abstract suspend fun loadTrackIds(): List<Long>

    @Query("DELETE FROM queue_items")
    abstract suspend fun deleteAll()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertAll(items: List<QueueItemEntity>)

    /**
     * Touches only the playback_state row with id 0; if that row is absent, nothing is written.
     */
    @Query("UPDATE playback_state SET currentTrackId = :trackId WHERE id = 0")
    abstract suspend fun updateCurrentTrack(trackId: Long?)

    @Transaction
    open suspend fun replaceQueue(trackIds: List<Long>, currentIndex: Int) {
        // Clearing first drops old rows past the new queue's length, which REPLACE alone would
        // keep.
        deleteAll()
        // Positions are the list indices 0..n-1, so loadTrackIds returns the same order that was
        // passed in.
        insertAll(trackIds.mapIndexed { index, trackId -> QueueItemEntity(index, trackId) })
        // An out-of-range index stores null. For example, 3 ids with currentIndex 5 or -1 give
        // null.
        updateCurrentTrack(trackIds.getOrNull(currentIndex))
    }
}
