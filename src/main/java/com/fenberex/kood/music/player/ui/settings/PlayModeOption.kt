/*
 * Pairs a play mode with the label shown for it.
 */
package com.fenberex.kood.music.player.ui.settings

import com.fenberex.kood.music.player.playback.PlayMode

internal data class PlayModeOption(val mode: PlayMode, val label: String)
