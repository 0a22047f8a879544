/*
 * Room entity for playback_state, holding the current track id, position in milliseconds and play
 * mode.
 */
package com.fenberex.kood.music.player.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Singleton row storing current playback state (id = 0). */
@Entity(
    tableName = "playback_state"
)
data class PlaybackStateEntity(
    @PrimaryKey val id: Int = 0,
    val currentTrackId: Long? = null,
    val positionMs: Long = 0,
    val playMode: String = DEFAULT_PLAY_MODE
) {
    companion object {
        /**
         * The database creation callback seeds the row with this value.
         */
        const val DEFAULT_PLAY_MODE = "SEQUENTIAL"
    }
}
