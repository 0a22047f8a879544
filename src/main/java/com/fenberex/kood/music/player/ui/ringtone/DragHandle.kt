/*
 * Identifies which trim handle, start or end, a waveform drag is moving.
 */
package com.fenberex.kood.music.player.ui.ringtone

internal enum class DragHandle {
    Start,
    End
}
