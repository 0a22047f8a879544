package com.fenberex.kood.music.player.playback.shuffle

import com.fenberex.kood.music.player.data.db.TrackDao
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Observes playback events and updates skip-streak metadata.
 *
 * A user skip only counts if it happens early (position before half of the track duration);
 * a late-track skip is not penalised. Reaching 90% of a track resets its streak.
 * All writes are serialised through [mutex].
 */
class SkipTracker(
    private val incrementSkipStreak: suspend (trackId: Long, lastSkippedAt: Long) -> Unit,
    private val resetSkipStreak: suspend (trackId: Long) -> Unit,
    private val clearAllSkipRecords: suspend () -> Unit,
) {
    // ── Production DAO binding ───────────────────────────────────────────────

    constructor(trackDao: TrackDao) : this(
        incrementSkipStreak = { trackId, nowMs -> trackDao.incrementSkipStreak(trackId, nowMs) },
        resetSkipStreak = { trackId -> trackDao.resetSkipStreak(trackId) },
        clearAllSkipRecords = { trackDao.clearAllSkipRecords() },
    )

    // ── State ────────────────────────────────────────────────────────────────

    private val mutex = Mutex()

    // ── Public API ───────────────────────────────────────────────────────────

    /**
     * Called each time the player's position updates. Resets the skip streak when the track
     * reaches 90% of its duration (completed playback).
     *
     * Skip penalty is NOT applied here — it is applied by [onUserSkip].
     */
    suspend fun onProgress(trackId: Long, positionMs: Long, durationMs: Long) {
        // Non-positive ids and zero or negative durations are ignored, so nothing is written for
        // them.
        if (trackId <= 0 || durationMs <= 0) return
        // This is position >= 90% of duration in integer form, with no floating point; a 200000 ms
        // track resets from 180000 ms.
        if (10 * positionMs >= 9 * durationMs) {
            mutex.withLock {
                resetSkipStreak(trackId)
            }
        }
    }

    /**
     * Called when the user explicitly requests a track skip.
     *
     * Streak only increments if [positionMs] is in the first half of the track.
     */
    suspend fun onUserSkip(trackId: Long, positionMs: Long, durationMs: Long, nowMs: Long) {
        if (trackId <= 0 || durationMs <= 0) return
        // Integer division means a 181000 ms track gives 90500, so a skip at 90499 ms counts and
        // one at 90500 does not.
        val threshold = durationMs / 2
        // Negative positions never count as early skips.
        if (positionMs < 0 || positionMs >= threshold) return
        mutex.withLock {
            incrementSkipStreak(
                trackId,
                nowMs,
            )
        }
    }

    /** Clears all persisted skip streaks and timestamps. */
    suspend fun clearAll() {
        mutex.withLock {
            clearAllSkipRecords()
        }
    }
}
