/*
 * End-position change handler that discards the Long it receives.
 */
package com.fenberex.kood.music.player.ui.ringtone

internal object RingtoneOnEndChangeNoOp : (Long) -> Unit {
    operator override fun invoke(value: Long) {
    }
}
