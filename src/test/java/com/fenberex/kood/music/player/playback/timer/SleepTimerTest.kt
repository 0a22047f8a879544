/*
 * Drives SleepTimer on a TestScope's virtual clock, passing the scheduler's current time as the
 * timer's clock. Each volume the timer sets is recorded, and each finish call is counted.
 */
package com.fenberex.kood.music.player.playback.timer

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class SleepTimerTest {
    private val scope = TestScope()
    private val volumes = mutableListOf<Float>()
    private var finished = 0
    /**
     * The arguments are, in order: scope, clock, volume setter and finish callback.
     */
    private val timer = SleepTimer(scope, { scope.testScheduler.currentTime }, { volumes += it }, { finished++ })

    @Test
    fun fadesOutOverTheLastFiveSecondsThenFinishes() {
        timer.start(60_000L)
        scope.runCurrent()
        assertEquals(SleepTimerState.Running(60_000L, stopAfterCurrent = false), timer.state.value)
        // 55 001 ms is past 60 000 − 5000, so the timer has entered its fade.
        scope.advanceTimeBy(55_001L)
        assertEquals(SleepTimerState.FadingOut(60_000L), timer.state.value)
        // Once the full minute has passed, the timer has finished once. Volumes ran from 1 down to
        // 0 and never rose.
        scope.advanceTimeBy(5_000L)
        assertEquals(1, finished)
        assertEquals(SleepTimerState.Off, timer.state.value)
        assertEquals(1f, volumes.first())
        assertEquals(0f, volumes.last())
        assertTrue(volumes.zipWithNext().all { (a, b) -> b <= a })
    }

    @Test
    fun cancellingAFadeRestoresTheVolume() {
        timer.start(10_000L)
        // At 7000 of 10 000 ms the fade has begun, so cancelling must put the volume back to 1.
        // The extra 10 s shows that no finish call fires later.
        scope.advanceTimeBy(7_000L)
        timer.cancel()
        scope.advanceTimeBy(10_000L)
        assertEquals(1f, volumes.last())
        assertEquals(0, finished)
        assertEquals(SleepTimerState.Off, timer.state.value)
    }

    @Test
    fun stopAfterCurrentTrackFinishesWhenTheTrackEnds() {
        timer.stopAfterCurrentTrack()
        // Stop-after-current shows Long.MAX_VALUE as its deadline, because it waits for the track
        // to end rather than for a time.
        assertEquals(SleepTimerState.Running(Long.MAX_VALUE, stopAfterCurrent = true), timer.state.value)
        timer.onTrackFinished()
        // A second track end has no effect, since the timer is already off.
        timer.onTrackFinished()
        assertEquals(1, finished)
        assertEquals(SleepTimerState.Off, timer.state.value)
    }
}
