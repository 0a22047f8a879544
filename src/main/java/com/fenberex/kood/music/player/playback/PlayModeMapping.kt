package com.fenberex.kood.music.player.playback

import androidx.media3.common.Player

const val REPEAT_MODE_OFF = Player.REPEAT_MODE_OFF
const val REPEAT_MODE_ONE = Player.REPEAT_MODE_ONE
const val REPEAT_MODE_ALL = Player.REPEAT_MODE_ALL

/**
 * Media3 uses one [Player.REPEAT_MODE_*] plus a separate shuffle flag;
 * the app uses one combined [PlayMode].  These pure functions sit at that boundary:
 *
 * - [repeatModeOf] maps a [PlayMode] to the Player.REPEAT_MODE_* constant.
 * - [shuffleEnabledOf] maps a [PlayMode] to the shuffle flag.
 * - [playModeOf] maps back from the two primitives to a single [PlayMode].
 */

fun repeatModeOf(mode: PlayMode): Int = when (mode) {
    // SHUFFLE also repeats the whole queue, so playModeOf can map (ALL, true) back to SHUFFLE and
    // all four modes round-trip.
    PlayMode.LOOP_ALL, PlayMode.SHUFFLE -> REPEAT_MODE_ALL
    PlayMode.LOOP_ONE                   -> REPEAT_MODE_ONE
    PlayMode.SEQUENTIAL                 -> REPEAT_MODE_OFF
}

fun shuffleEnabledOf(mode: PlayMode): Boolean =
    mode == PlayMode.SHUFFLE

/**
 * Branch order matters: REPEAT_MODE_ONE wins even with shuffle on, and shuffle with repeat off
 * reads as SEQUENTIAL.
 */
fun playModeOf(repeatMode: Int, shuffleEnabled: Boolean): PlayMode = when {
    repeatMode == REPEAT_MODE_ONE  -> PlayMode.LOOP_ONE
    // Must come before the plain REPEAT_MODE_ALL branch or SHUFFLE is never returned.
    repeatMode == REPEAT_MODE_ALL && shuffleEnabled -> PlayMode.SHUFFLE
    repeatMode == REPEAT_MODE_ALL  -> PlayMode.LOOP_ALL
    else                           -> PlayMode.SEQUENTIAL
}

/**
 * Cycles SEQUENTIAL → LOOP_ALL → LOOP_ONE → SHUFFLE → SEQUENTIAL.
 * Returns the next mode after this one in the fixed order above.
 */
fun PlayMode.next(): PlayMode = when (this) {
    PlayMode.SEQUENTIAL -> PlayMode.LOOP_ALL
    PlayMode.LOOP_ALL   -> PlayMode.LOOP_ONE
    PlayMode.LOOP_ONE   -> PlayMode.SHUFFLE
    PlayMode.SHUFFLE    -> PlayMode.SEQUENTIAL
}
