package com.fenberex.kood.music.player.playback.dsp

import kotlinx.serialization.Serializable

/**
 * Visible only within this file; gains here map to EqPreset.gainsDb by position.
 */
@Serializable
private data class StoredPreset(
    val name: String,
    val gains: List<Float>,
)
