/*
 * Shared callback that takes a duration in milliseconds and ignores it.
 */
package com.fenberex.kood.music.player.ui.player

internal object StartSleepTimerNoOp : (Long) -> Unit {
    override fun invoke(durationMs: Long) = Unit
}
