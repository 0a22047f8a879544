/*
 * Defines the Room table "tracks", one row per track, holding tags, audio properties, locations,
 * cue offsets and playback state. sourceType separates plain files from cue-sheet slices of a
 * file; the slices also carry cueFile and start and end times. Secondary indices back lookups by
 * path, uri, art hash, flags and album order.
 */
package com.fenberex.kood.music.player.data.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Because identityKey is unique, a second row with the same key fails the unique constraint unless
 * the insert handles conflicts. The album, trackNo, discNo, title index follows that column order.
 */
@Entity(
    tableName = "tracks",
    indices = [
        Index(value = ["identityKey"], unique = true),
        Index(value = ["relPath"]),
        Index(value = ["uri"]),
        Index(value = ["artHash"]),
        Index(value = ["album", "trackNo", "discNo", "title"]),
        Index(value = ["isFavorite"]),
        Index(value = ["isMissing"]),
    ],
)
data class TrackEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val identityKey: String,
    val uri: String,
    val relPath: String,

    val title: String,
    val artist: String? = null,
    val album: String? = null,
    val albumArtist: String? = null,
    val trackNo: Int? = null,
    val discNo: Int? = null,
    val year: Int? = null,
    val genre: String? = null,

    val durationMs: Long = 0L,
    val format: String? = null,
    val bitDepth: Int? = null,
    val sampleRate: Int? = null,
    val channels: Int? = null,
    val bitrate: Int? = null,

    val sizeBytes: Long = 0L,
    val modifiedAt: Long = 0L,
    val artHash: String? = null,
    val artUri: String? = null,
    val cachePath: String? = null,

    val sourceType: String = SOURCE_FILE,
    val cueFile: String? = null,
    val cueStartMs: Long? = null,
    val cueEndMs: Long? = null,

    val skipStreak: Int = 0,
    val lastSkippedAt: Long? = null,
    val isFavorite: Boolean = false,
    val addedAt: Long = 0L,
    val isMissing: Boolean = false,
    val isPlayable: Boolean = true,
    val lastError: String? = null,
    val lyricOffsetMs: Long = 0L,
) {
    // New rows default to SOURCE_FILE.
    companion object {
        const val SOURCE_FILE = "file"
        const val SOURCE_CUE_VIRTUAL = "cue"
    }
}
