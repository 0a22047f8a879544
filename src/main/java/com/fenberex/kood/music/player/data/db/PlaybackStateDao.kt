/*
 * Loads and saves the single playback_state row; save replaces any row sharing its primary key.
 */
package com.fenberex.kood.music.player.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PlaybackStateDao {
    /**
     * Returns null when the row with id 0 is absent.
     */
    @Query("SELECT * FROM playback_state WHERE id = 0")
    suspend fun load(): PlaybackStateEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(state: PlaybackStateEntity)

    @Query("SELECT COUNT(*) FROM playback_state")
    suspend fun countAll(): Int
}
