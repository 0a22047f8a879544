/*
 * Checks that QueueRepository keeps the play queue and the one playback-state row in the on-disk
 * database, so both come back after the database is closed and built again. It also checks that a
 * queue the repository refuses leaves the stored one as it was. setUp opens the file-backed
 * database and wires the repository to its queue and state DAOs, and the first test rebuilds both
 * mid-test so the reads come from disk.
 */
package com.fenberex.kood.music.player.data.repository

import androidx.test.core.app.ApplicationProvider
import com.fenberex.kood.music.player.data.db.KoodDatabase
import com.fenberex.kood.music.player.data.db.PlaybackStateEntity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class QueueRepositoryTest {
    private lateinit var db: KoodDatabase
    private lateinit var repo: QueueRepository

    @Before
    fun setUp() {
        // The on-disk "kood.db", as the app opens it.
        db = KoodDatabase.build(ApplicationProvider.getApplicationContext())
        repo = QueueRepository(db.queueDao(), db.playbackStateDao())
    }

    @After
    fun tearDown() = db.close()

    @Test
    fun queueAndStateSurviveReopen() = runBlocking {
        // onCreate seeded the single state row.
        assertEquals(PlaybackStateEntity(), repo.loadState())

        // Index 1 of [5, 3, 5] is track 3, which becomes the state's current track; the duplicate
        // 5 keeps its place in the queue.
        repo.saveQueue(listOf(5L, 3L, 5L), 1)
        assertEquals(3L, repo.loadState()!!.currentTrackId)
        // The id 7 passed here is not kept: the reopened row reads back with id 0 and the table
        // still holds a single row.
        repo.saveState(PlaybackStateEntity(id = 7, currentTrackId = 3L, positionMs = 1234L, playMode = "SHUFFLE"))

        db.close()
        db = KoodDatabase.build(ApplicationProvider.getApplicationContext())
        repo = QueueRepository(db.queueDao(), db.playbackStateDao())
        assertEquals(listOf(5L, 3L, 5L), repo.loadQueue())
        assertEquals(PlaybackStateEntity(0, 3L, 1234L, "SHUFFLE"), repo.loadState())
        assertEquals(1, db.playbackStateDao().countAll())
    }

    @Test
    fun invalidQueueLeavesStoredOneUntouched() = runBlocking {
        repo.saveQueue(listOf(1L, 2L), 0)
        // Index 1 is past the end of a one-item queue, so the save fails.
        assertTrue(runCatching { repo.saveQueue(listOf(4L), 1) }.isFailure)
        assertTrue(runCatching { repo.saveQueue(listOf(0L), 0) }.isFailure)
        assertEquals(listOf(1L, 2L), repo.loadQueue())

        // An empty queue with index -1 is accepted and clears both the queue and the current
        // track.
        repo.saveQueue(emptyList(), -1)
        assertEquals(emptyList<Long>(), repo.loadQueue())
        assertNull(repo.loadState()!!.currentTrackId)
    }
}
