/*
 * Runs a sleep countdown that fades the volume out through onFadeStep and then calls onFinish, or
 * instead waits for the current track to end. Starting either mode first tears down any earlier
 * timer and restores full volume if a fade was under way. The public calls and the running
 * coroutine share the job, the fade flag and the published state.
 */
package com.fenberex.kood.music.player.playback.timer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SleepTimer(
    private val scope: CoroutineScope,
    private val now: () -> Long,
    private val onFadeStep: (Float) -> Unit,
    private val onFinish: () -> Unit,
) {
    private val _state = MutableStateFlow<SleepTimerState>(SleepTimerState.Off)
    val state: StateFlow<SleepTimerState> = _state.asStateFlow()
    private var timerJob: Job? = null
    private var fadeInProgress = false

    fun start(durationMs: Long) {
        require(durationMs > 0) { "durationMs must be positive" }
        replaceRunningTimer()
        val endsAt = now() + durationMs
        _state.value = SleepTimerState.Running(endsAt, stopAfterCurrent = false)
        timerJob = scope.launch {
            runTimer(endsAt)
        }
    }

    fun stopAfterCurrentTrack() {
        replaceRunningTimer()
        // No job is launched here; Long.MAX_VALUE marks this mode, and only onTrackFinished ends
        // it.
        _state.value = SleepTimerState.Running(Long.MAX_VALUE, stopAfterCurrent = true)
    }

    fun onTrackFinished() {
        val running = _state.value as? SleepTimerState.Running ?: return
        // Timed countdowns and fades ignore track ends.
        if (!running.stopAfterCurrent) return
        _state.value = SleepTimerState.Off
        onFinish()
    }

    fun cancel() {
        if (_state.value == SleepTimerState.Off) return
        timerJob?.cancel()
        timerJob = null
        // Restores full volume when cancelled in the middle of a fade.
        if (fadeInProgress) onFadeStep(1f)
        fadeInProgress = false
        _state.value = SleepTimerState.Off
    }

    private fun replaceRunningTimer() {
        timerJob?.cancel()
        timerJob = null
        if (fadeInProgress) onFadeStep(1f)
        fadeInProgress = false
        _state.value = SleepTimerState.Off
    }

    private suspend fun runTimer(endsAt: Long) {
        // Waits until FADE_DURATION_MS before the end; for start(2000) this is negative, so the
        // fade begins at once and lasts only 2000 ms.
        val waitUntilFadeMs = endsAt - FADE_DURATION_MS - now()
        if (waitUntilFadeMs > 0) delay(waitUntilFadeMs)
        _state.value = SleepTimerState.FadingOut(endsAt)
        fadeInProgress = true
        val fadeStartedAt = now()
        val fadeTotalMs = (endsAt - fadeStartedAt).coerceAtLeast(0L)
        var lastVolume = 1f
        onFadeStep(lastVolume)
        var remainingMs = endsAt - now()
        while (remainingMs > 0L) {
            delay(minOf(FADE_STEP_MS, remainingMs))
            lastVolume = if (fadeTotalMs <= 0L) {
                0f
            } else {
                ((endsAt - now()).toDouble() / fadeTotalMs).toFloat().coerceIn(0f, 1f)
            }
            onFadeStep(lastVolume)
            remainingMs = endsAt - now()
        }
        // If the loop never ran or ended above zero, one final silent step is sent.
        if (lastVolume != 0f) onFadeStep(0f)
        fadeInProgress = false
        timerJob = null
        onFinish()
        // Clears only the state this run set, so a state set by onFinish or by another call in the
        // meantime is kept.
        if (_state.value == SleepTimerState.FadingOut(endsAt)) {
            _state.value = SleepTimerState.Off
        }
    }

    companion object {
        const val FADE_DURATION_MS = 5_000L
        const val FADE_STEP_MS = 250L
    }
}
