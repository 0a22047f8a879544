package com.fenberex.kood.music.player.playback

/** The A/B bounds of an active ab loop, in milliseconds. */
data class AbRange(val aMs: Long, val bMs: Long)
