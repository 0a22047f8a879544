package com.fenberex.kood.music.player.playback

/** The current ab loop state used by [AbLoopController]. */
sealed interface AbState {
    /** No A-B loop is active. */
    data object Off : AbState
    /** First tap done: A point is stamped; waiting for B point. */
    data class AwaitingB(val aMs: Long) : AbState
    /** Both A and B are set and the loop is running. */
    data class Active(val range: AbRange) : AbState
}
