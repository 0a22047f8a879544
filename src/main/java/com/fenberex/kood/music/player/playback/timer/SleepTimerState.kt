/*
 * States a sleep timer publishes: off, counting down to an end time, or fading out.
 */
package com.fenberex.kood.music.player.playback.timer

sealed interface SleepTimerState {
    data object Off : SleepTimerState
    data class Running(val endsAtMs: Long, val stopAfterCurrent: Boolean) : SleepTimerState
    data class FadingOut(val endsAtMs: Long) : SleepTimerState
}
