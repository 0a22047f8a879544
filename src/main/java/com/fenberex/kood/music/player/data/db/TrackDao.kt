/*
 * Room access to the tracks table. upsert merges scanned tracks by identityKey, using
 * findByIdentity to choose between update and insertIgnoring. Other methods update one track's
 * cache state, tags, favorite flag, skip counters or lyric offset, and most reads skip rows
 * flagged isMissing. shuffleInfoFor returns only the favorite and skip fields that
 * updateTrackFavorite, incrementSkipStreak, resetSkipStreak and clearAllSkipRecords maintain.
 */
package com.fenberex.kood.music.player.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
abstract class TrackDao {

    /**
     * Returns the new row id, or -1 when a constraint conflict makes SQLite skip the row.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract suspend fun insertIgnoring(track: TrackEntity): Long
    /**
     * Matches by primary key and returns how many rows changed.
     */
    @Update abstract suspend fun update(track: TrackEntity): Int

    /**
     * 按 **identityKey** 做插入或合并。
     *
     * - identityKey 已存在：把旧行的用户态字段合并到新数据，并沿用旧行 id 后 UPDATE。
     * - identityKey 不存在 + entity.id == 0：直接插入。
     * - identityKey 不存在 + entity.id != 0：按 id 就地 UPDATE；UPDATE 0 行降级 INSERT IGNORE。
     */
    open suspend fun upsert(tracks: List<TrackEntity>) {
        // Tracks are handled one at a time in list order. If two entries share an identityKey, the
        // second can find the row written for the first and merge into it.
        for (incoming in tracks) {
            val existing = findByIdentity(incoming.identityKey)
            if (existing != null) {
                // The copy after the merge forces the old id. Any differing incoming id is
                // ignored, and the UPDATE hits the matched row.
                update(
                    incoming.withUserManagedStateFrom(existing).copy(id = existing.id)
                )
            } else if (incoming.id == 0L) {
                insertIgnoring(incoming)
            } else if (update(incoming) == 0) {
                insertIgnoring(incoming)
            }
        }
    }

    /**
     * Only lastError is written. cachePath stays as it was.
     */
    @Query("UPDATE tracks SET lastError = :reason WHERE id = :trackId")
    abstract suspend fun updateCacheFailed(trackId: Long, reason: String)

    /**
     * Passing null clears the path, and lastError is left untouched.
     */
    @Query("UPDATE tracks SET cachePath = :cachePath WHERE id = :trackId")
    abstract suspend fun updateCacheReady(trackId: Long, cachePath: String?)

    // 更新标签与封面哈希
    @Query(
        "UPDATE tracks SET title = :title, artist = :artist, album = :album, albumArtist = :albumArtist, " +
            "trackNo = :trackNo, discNo = :discNo, year = :year, genre = :genre, " +
            "artHash = :artHash WHERE id = :id"
    )
    abstract suspend fun updateTags(
        id: Long,
        title: String,
        artist: String?,
        album: String?,
        albumArtist: String?,
        trackNo: Int?,
        discNo: Int?,
        year: Int?,
        genre: String?,
        artHash: String?
    )

    @Query("UPDATE tracks SET isFavorite = :favorite WHERE id = :trackId")
    abstract suspend fun updateTrackFavorite(trackId: Long, favorite: Boolean)

    // ---- 洗牌相关查询 ----
    /** 全部可见歌曲。 */
    @Query("SELECT * FROM tracks WHERE isMissing = 0")
    abstract suspend fun getAll(): List<TrackEntity>

    /** 仅指定格式（无损）的可见歌曲。 */
    @Query("SELECT * FROM tracks WHERE isMissing = 0 AND format IN (:formats)")
    abstract suspend fun getLossless(formats: List<String>): List<TrackEntity>

    /**
     * Aliasing id as trackId lets Room map the columns onto TrackShuffleInfo. Ids with no row are
     * simply absent from the result.
     */
    @Query("SELECT id AS trackId, isFavorite, skipStreak, lastSkippedAt FROM tracks WHERE id IN (:trackIds)")
    abstract suspend fun shuffleInfoFor(trackIds: List<Long>): List<TrackShuffleInfo>

    /** 记录一次跳过：连续跳过次数加一并记下跳过时间。 */
    @Query("UPDATE tracks SET skipStreak = skipStreak + 1, lastSkippedAt = :nowMs WHERE id = :trackId")
    abstract suspend fun incrementSkipStreak(trackId: Long, nowMs: Long)

    /** 清零连续跳过计数。 */
    @Query("UPDATE tracks SET skipStreak = 0 WHERE id = :trackId")
    abstract suspend fun resetSkipStreak(trackId: Long)

    /** 清空所有跳过记录。 */
    @Query("UPDATE tracks SET skipStreak = 0, lastSkippedAt = 0")
    abstract suspend fun clearAllSkipRecords()

    /**
     * Returns null when no track has this id, which is distinct from false.
     */
    @Query("SELECT isFavorite FROM tracks WHERE id = :trackId")
    abstract suspend fun isFavorite(trackId: Long): Boolean?

    @Query("SELECT COUNT(*) FROM tracks WHERE isMissing = 0")
    abstract fun observeSongCount(): Flow<Int>

    /**
     * Rows without trackNo sort as the largest Int, so they come last, and ties fall back to title
     * ignoring case. For example, trackNo 3, null and 1 yield 1, 3, then the null one.
     */
    @Query("SELECT * FROM tracks WHERE isMissing = 0 ORDER BY CASE WHEN trackNo IS NULL THEN 2147483647 ELSE trackNo END ASC, title COLLATE NOCASE ASC")
    abstract fun observeSongs(): Flow<List<TrackEntity>>

    /**
     * Uses the same filter as observeSongCount, read once.
     */
    @Query("SELECT COUNT(*) FROM tracks WHERE isMissing = 0")
    abstract suspend fun countAll(): Int

    // 清空所有缓存路径及其错误原因
    @Query("UPDATE tracks SET cachePath = NULL, lastError = NULL WHERE cachePath IS NOT NULL")
    abstract suspend fun clearAllCachePaths()

    /**
     * LIMIT 1 yields a single row even if several share the key.
     */
    @Query("SELECT * FROM tracks WHERE identityKey = :identityKey LIMIT 1")
    abstract suspend fun findByIdentity(identityKey: String): TrackEntity?

    @Query("SELECT id FROM tracks WHERE relPath = :relPath")
    abstract suspend fun idsByRelPath(relPath: String): List<Long>

    /**
     * Returns the number of removed rows, 0 when none match.
     */
    @Query("DELETE FROM tracks WHERE relPath = :relPath")
    abstract suspend fun deleteByRelPath(relPath: String): Int

    @Query("SELECT * FROM tracks WHERE id = :id LIMIT 1")
    abstract suspend fun getById(id: Long): TrackEntity?

    // 歌词偏移增量调整
    @Query("UPDATE tracks SET lyricOffsetMs = lyricOffsetMs + :deltaMs WHERE id = :trackId")
    abstract suspend fun incrementLyricOffset(trackId: Long, deltaMs: Long)
}
