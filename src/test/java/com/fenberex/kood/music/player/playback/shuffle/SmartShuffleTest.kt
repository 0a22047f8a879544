/*
 * Checks that WeightedShuffle orders candidates by weight without dropping any, that skip streaks
 * decay with time, and that SkipTracker only forwards skips and resets that meet its position
 * rules. The tracker's effects are captured through its three callbacks.
 */
package com.fenberex.kood.music.player.playback.shuffle

import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric: kotlin.random.Random reads android.os.Build, which plain JVM tests can't load.
@RunWith(RobolectricTestRunner::class)
class SmartShuffleTest {
    /**
     * One day in milliseconds, used to place skips on the clock.
     */
    private val day = 24L * 60 * 60 * 1000

    @Test
    fun oftenSkippedTracksComeLaterButAlwaysCome() {
        val now = 100 * day
        val candidates = listOf(
            ShuffleCandidate(1L, isFavorite = false, skipStreak = 6, lastSkippedAt = now),
            ShuffleCandidate(2L, isFavorite = false, skipStreak = 0, lastSkippedAt = null),
            ShuffleCandidate(3L, isFavorite = true, skipStreak = 0, lastSkippedAt = null),
        )
        // A fixed seed makes the 3000 draws repeatable, so the count bounds below do not flake.
        val random = Random(42)
        val firsts = (1..3000).map {
            val order = WeightedShuffle.order(candidates, now, random)
            // Every order is a permutation of the three ids: even track 1, with its skip streak of
            // 6, is always included.
            assertEquals(setOf(1L, 2L, 3L), order.toSet())
            order.first()
        }.groupingBy { it }.eachCount()
        // Weights 0.2 : 1.0 : 1.5 give first-place shares of about 7 %, 37 % and 56 %.
        assertTrue("$firsts", firsts.getValue(1L) in 120..300)
        // With total weight 2.7, track 2 should lead about 3000 × 1.0 / 2.7 ≈ 1111 times, and
        // track 3 about 3000 × 1.5 / 2.7 ≈ 1667 times.
        assertTrue("$firsts", firsts.getValue(2L) in 950..1250)
        assertTrue("$firsts", firsts.getValue(3L) in 1550..1850)
    }

    @Test
    fun skipStreaksHalveEveryThirtyDays() {
        val skipped = ShuffleCandidate(1L, false, skipStreak = 8, lastSkippedAt = 0L)
        // Under 30 days no halving has happened yet, so the streak stays 8.
        assertEquals(8, WeightedShuffle.effectiveStreak(skipped, 29 * day))
        // 65 days contain two full 30-day periods, so 8 halves to 4 and then to 2.
        assertEquals(2, WeightedShuffle.effectiveStreak(skipped, 65 * day))
        // 930 days give 31 halvings, which drives the streak to 0, and the weight returns to 1.0,
        // the same as a track never skipped.
        assertEquals(0, WeightedShuffle.effectiveStreak(skipped, 31 * 30 * day))
        assertEquals(1.0, WeightedShuffle.weight(skipped, 31 * 30 * day), 0.0)
    }

    @Test
    fun onlyEarlySkipsCountAndNearlyFinishedPlaysReset() = runBlocking {
        val events = mutableListOf<String>()
        val tracker = SkipTracker(
            incrementSkipStreak = { id, at -> events += "skip $id@$at" },
            resetSkipStreak = { id -> events += "reset $id" },
            clearAllSkipRecords = { events += "clear" },
        )
        // 90 499 ms is just under half of 181 000 ms, so it counts as a skip. The next call, at
        // exactly half, does not.
        tracker.onUserSkip(1L, positionMs = 90_499L, durationMs = 181_000L, nowMs = 5L)
        tracker.onUserSkip(2L, positionMs = 90_500L, durationMs = 181_000L, nowMs = 5L)
        // A zero duration is ignored, and so is track id 0.
        tracker.onUserSkip(3L, positionMs = 10L, durationMs = 0L, nowMs = 5L)
        tracker.onUserSkip(0L, positionMs = 10L, durationMs = 1_000L, nowMs = 5L)
        // 179 999 ms is below 90 % of 200 000 ms. The next call reaches 180 000 ms, exactly 90 %,
        // and resets track 5.
        tracker.onProgress(4L, positionMs = 179_999L, durationMs = 200_000L)
        tracker.onProgress(5L, positionMs = 180_000L, durationMs = 200_000L)
        tracker.clearAll()
        assertEquals(listOf("skip 1@5", "reset 5", "clear"), events)
    }
}
