/*
 * Fade-out change handler that discards the Int it receives.
 */
package com.fenberex.kood.music.player.ui.ringtone

internal object RingtoneOnFadeOutChangeNoOp : (Int) -> Unit {
    operator override fun invoke(value: Int) {
    }
}
