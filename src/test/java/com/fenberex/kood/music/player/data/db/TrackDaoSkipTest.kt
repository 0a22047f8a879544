package com.fenberex.kood.music.player.data.db

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TrackDaoSkipTest {
    private lateinit var db: KoodDatabase
    private lateinit var dao: TrackDao

    @Before
    fun setUp() {
        db = KoodDatabase.buildInMemory(ApplicationProvider.getApplicationContext())
        dao = db.trackDao()
    }

    @After
    fun tearDown() = db.close()

    @Test
    fun skipStreakIncrementResetAndClear() = runBlocking {
        val a = dao.insertIgnoring(TrackEntity(identityKey = "a", uri = "u", relPath = "a", title = "A", isFavorite = true))
        val b = dao.insertIgnoring(TrackEntity(identityKey = "b", uri = "u", relPath = "b", title = "B"))

        dao.incrementSkipStreak(a, 100L)
        dao.incrementSkipStreak(a, 200L)
        dao.incrementSkipStreak(b, 300L)
        assertEquals(
            setOf(TrackShuffleInfo(a, true, 2, 200L), TrackShuffleInfo(b, false, 1, 300L)),
            dao.shuffleInfoFor(listOf(a, b)).toSet(),
        )

        dao.resetSkipStreak(a)
        assertEquals(listOf(TrackShuffleInfo(a, true, 0, 200L)), dao.shuffleInfoFor(listOf(a)))

        dao.clearAllSkipRecords()
        assertEquals(listOf(0, 0), dao.shuffleInfoFor(listOf(a, b)).map { it.skipStreak })
        assertEquals(emptyList<TrackShuffleInfo>(), dao.shuffleInfoFor(emptyList()))
    }
}
