/*
 * Holds an audio output's device name and sample rate, both as text.
 */
package com.fenberex.kood.music.player.ui.settings

internal data class AudioOutputInfo(val device: String, val sampleRate: String)
