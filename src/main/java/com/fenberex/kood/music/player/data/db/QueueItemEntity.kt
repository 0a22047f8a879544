/*
 * One queue slot per row, keyed by position, each holding a track id.
 */
package com.fenberex.kood.music.player.data.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "queue_items")
data class QueueItemEntity(@PrimaryKey val position: Int, val trackId: Long)
