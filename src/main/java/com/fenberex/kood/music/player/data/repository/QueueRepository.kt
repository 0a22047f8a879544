/*
 * Stores the play queue and playback state through two DAOs. saveQueue validates its input before
 * handing the whole list to the DAO's replaceQueue.
 */
package com.fenberex.kood.music.player.data.repository

import com.fenberex.kood.music.player.data.db.PlaybackStateDao
import com.fenberex.kood.music.player.data.db.PlaybackStateEntity
import com.fenberex.kood.music.player.data.db.QueueDao

class QueueRepository(
    private val queueDao: QueueDao,
    private val stateDao: PlaybackStateDao,
) {
    suspend fun saveQueue(trackIds: List<Long>, currentIndex: Int) {
        // -1 is accepted alongside any valid index, so an empty queue can only be saved with
        // currentIndex -1.
        require(currentIndex == -1 || currentIndex in trackIds.indices) {
            "currentIndex $currentIndex is out of range for ${trackIds.size} tracks"
        }
        // Any zero or negative id rejects the entire save before the DAO is called.
        require(trackIds.all { it > 0 }) { "track ids must be positive" }
        queueDao.replaceQueue(trackIds, currentIndex)
    }

    suspend fun loadQueue(): List<Long> = queueDao.loadTrackIds()

    suspend fun saveState(state: PlaybackStateEntity) {
        // The playback state is always stored under the fixed row id 0.
        stateDao.save(state.copy(id = 0))
    }

    suspend fun loadState(): PlaybackStateEntity? = stateDao.load()
}
