package com.fenberex.kood.music.player.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Bumping version changes the exported schema, and existing installs need a migration.
 */
@Database(
    entities = [
        TrackEntity::class,
        QueueItemEntity::class,
        PlaylistEntity::class,
        PlaylistTrackEntity::class,
        PlaybackStateEntity::class
    ],
    version = 5,
    exportSchema = true
)
@androidx.room.TypeConverters(Converters::class)
abstract class KoodDatabase : RoomDatabase() {
    abstract fun trackDao(): TrackDao
    abstract fun queueDao(): QueueDao
    abstract fun playlistDao(): PlaylistDao
    abstract fun playbackStateDao(): PlaybackStateDao

    companion object {
        const val NAME = "kood.db"

        /**
         * Runs once when the database is created. Seeds the 我喜欢 Favorites playlist
         * and the single playback_state row. Both statements are `INSERT OR IGNORE`.
         */
        private val seedCallback = object : Callback() {
            // Runs only when the database file is first created, not on later opens or version
            // upgrades.
            override fun onCreate(db: SupportSQLiteDatabase) {
                super.onCreate(db)
                // created_at 0 sorts this playlist before any later one in observePlaylists.
                // ensureFavorites finds it by is_favorites.
                db.execSQL(
                    "INSERT OR IGNORE INTO playlists (name, created_at, is_favorites) VALUES (?, ?, 1)",
                    arrayOf(PlaylistEntity.FAVORITES_NAME, 0L)
                )
                // id 0 is the only row PlaybackStateDao.load reads.
                db.execSQL(
                    "INSERT OR IGNORE INTO playback_state (id, currentTrackId, positionMs, playMode) VALUES (0, NULL, 0, ?)",
                    arrayOf(PlaybackStateEntity.DEFAULT_PLAY_MODE)
                )
            }
        }

        /** Build the on-disk database. */
        fun build(context: Context): KoodDatabase =
            Room.databaseBuilder(context.applicationContext, KoodDatabase::class.java, NAME)
                .addCallback(seedCallback)
                .build()

        /**
         * In-memory database. The same seed callback runs, so the 我喜欢 playlist
         * and the playback_state row exist.
         */
        fun buildInMemory(context: Context): KoodDatabase =
            Room.inMemoryDatabaseBuilder(context.applicationContext, KoodDatabase::class.java)
                .addCallback(seedCallback)
                .build()
    }
}
