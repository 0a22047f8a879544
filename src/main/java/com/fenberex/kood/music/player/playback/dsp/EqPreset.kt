/*
 * Pairs a preset name with a list of per-band gains in decibels.
 */
package com.fenberex.kood.music.player.playback.dsp

data class EqPreset(val name: String, val gainsDb: List<Float>)
