package com.fenberex.kood.music.player.playback

/**
 * Clamp [positionMs] to [0, durationMs].  When [durationMs] <= 0 only the
 * lower bound of 0 is applied.
 */
fun clampPositionMs(positionMs: Long, durationMs: Long): Long =
    positionMs.coerceAtLeast(0L).let {
        // A duration of 0 or less sets no upper cap: (5000, 0) gives 5000.
        if (durationMs > 0L) it.coerceAtMost(durationMs) else it
    }
