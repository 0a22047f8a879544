package com.fenberex.kood.music.player.playback

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Pure A-B loop state machine — no mutex, no [android.util.Log] calls.
 *
 * Safe to call from the main thread or any test thread.  [onAbButton] updates
 * the state via [MutableStateFlow.compareAndSet] so concurrent callers never
 * corrupt state.
 */
class AbLoopController() {

    @Volatile
    private var lastPositionMs: Long = 0L

    private val _state = MutableStateFlow<AbState>(AbState.Off)
    val state: StateFlow<AbState> = _state.asStateFlow()

    /**
     * Cycle the A-B button state:
     * - [AbState.Off]        → stamp current position as [AbState.AwaitingB.aMs]
     * - [AbState.AwaitingB]  → stamp current position as B; transitions to
     *                           [AbState.Active] only when B > A.  When B <= A
     *                           the call is a no-op so the user can tap again
     *                           at a later position.
     * - [AbState.Active]     → back to [AbState.Off]
     *
     * Uses [compareAndSet] to remain correct even if called from multiple threads.
     */
    fun onAbButton() {
        // Read once, before update, because update may rerun its lambda when another caller wins
        // the race; each retry then stamps the same position.
        val pos = lastPositionMs
        _state.update { current ->
            when (current) {
                AbState.Off -> AbState.AwaitingB(aMs = pos)
                is AbState.AwaitingB -> {
                    // The strict comparison keeps every Active range non-empty, so aMs < bMs
                    // always holds.
                    if (pos > current.aMs) AbState.Active(AbRange(current.aMs, pos))
                    else current // B <= A: stay in AwaitingB until a later position is tapped
                }
                is AbState.Active -> AbState.Off
            }
        }
    }

    /** Immediately resets to [AbState.Off] regardless of current state. */
    fun clear() {
        _state.value = AbState.Off
    }

    /**
     * Post the latest playback [positionMs].  Returns [AbRange.aMs] when the
     * position has reached or passed [AbRange.bMs] and the caller should seek;
     * returns `null` in every other case (no Active range, or position not yet
     * at B point).
     */
    fun onPosition(positionMs: Long): Long? {
        // Stored before the Active check so a later A or B tap stamps the newest position even
        // when no loop is running.
        lastPositionMs = positionMs
        val active = _state.value as? AbState.Active ?: return null
        // The comparison includes B itself: with range 10000..20000, position 20000 returns 10000.
        return if (positionMs >= active.range.bMs) active.range.aMs else null
    }
}
