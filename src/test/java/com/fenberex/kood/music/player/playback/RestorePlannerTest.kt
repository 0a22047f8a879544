/*
 * Checks how RestorePlanner turns a saved queue of track ids plus the saved PlaybackStateEntity
 * into a RestorePlan. The plan holds the index of the saved track, its position and the play mode
 * parsed from the stored name, and it never starts playing on its own.
 */
package com.fenberex.kood.music.player.playback

import com.fenberex.kood.music.player.data.db.PlaybackStateEntity
import org.junit.Assert.assertEquals
import org.junit.Test

class RestorePlannerTest {
    @Test
    fun startsAtTheSavedTrackAndPositionWithoutPlaying() {
        val plan = RestorePlanner.plan(listOf(4L, 7L, 9L), PlaybackStateEntity(currentTrackId = 7L, positionMs = 1234L, playMode = "SHUFFLE"))
        assertEquals(RestorePlan(currentIndex = 1, positionMs = 1234L, playWhenReady = false, playMode = PlayMode.SHUFFLE), plan)
    }

    @Test
    fun aTrackGoneFromTheQueueStartsItsFirstTrackFromZero() {
        // Track 7 is not in [4, 9], so the index falls back to 0 and the 1234 ms position is
        // dropped, because it belonged to a different track.
        val plan = RestorePlanner.plan(listOf(4L, 9L), PlaybackStateEntity(currentTrackId = 7L, positionMs = 1234L, playMode = "LOOP_ONE"))
        assertEquals(RestorePlan(0, 0L, false, PlayMode.LOOP_ONE), plan)
        // With no saved state at all, the first track is chosen as well.
        assertEquals(0, RestorePlanner.plan(listOf(4L), null).currentIndex)
    }

    @Test
    fun anEmptyQueueKeepsOnlyThePlayMode() {
        // An empty queue has no valid index, so the plan uses -1 and position 0.
        val plan = RestorePlanner.plan(emptyList(), PlaybackStateEntity(currentTrackId = 7L, positionMs = 99L, playMode = "LOOP_ALL"))
        assertEquals(RestorePlan(-1, 0L, false, PlayMode.LOOP_ALL), plan)
    }
}
