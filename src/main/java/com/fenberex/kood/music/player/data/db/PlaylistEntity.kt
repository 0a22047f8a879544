/*
 * Room row for one playlist; an id left at 0 is generated on insert, and isFavorites flags the
 * favorites playlist.
 */
package com.fenberex.kood.music.player.data.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "playlists")
data class PlaylistEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    @ColumnInfo(name = "created_at") val createdAt: Long = 0L,
    @ColumnInfo(name = "is_favorites") val isFavorites: Boolean = false,
) {
    companion object {
        /**
         * Fixed display name for the favorites playlist.
         */
        const val FAVORITES_NAME = "我喜欢"
    }
}
