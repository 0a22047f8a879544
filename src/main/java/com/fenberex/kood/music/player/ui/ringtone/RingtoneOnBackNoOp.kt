/*
 * Back handler whose invoke ignores every call.
 */
package com.fenberex.kood.music.player.ui.ringtone

internal object RingtoneOnBackNoOp : () -> Unit {
    operator override fun invoke() {
    }
}
