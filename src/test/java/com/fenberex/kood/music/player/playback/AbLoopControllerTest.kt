/*
 * Checks AbLoopController's taps: A takes the last reported position, a B that is not past A is
 * refused, and once the loop is active onPosition returns A's position when playback reaches B.
 */
package com.fenberex.kood.music.player.playback

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AbLoopControllerTest {
    @Test
    fun bMustFollowAAndLoopsBackFromBOn() {
        val ab = AbLoopController()
        ab.onPosition(3_000L)
        ab.onAbButton()
        // B at or before A is refused until a later position is tapped.
        ab.onPosition(2_000L)
        ab.onAbButton()
        assertEquals(AbState.AwaitingB(3_000L), ab.state.value)
        // While waiting for B, a position report returns null.
        assertNull(ab.onPosition(9_000L))
        ab.onAbButton()
        assertEquals(AbState.Active(AbRange(3_000L, 9_000L)), ab.state.value)
        assertNull(ab.onPosition(8_999L))
        // Exactly at B, 9 000 ms, the jump target 3 000 is returned.
        assertEquals(3_000L, ab.onPosition(9_000L))
    }
}
