package com.fenberex.kood.music.player.ui.ringtone

/**
 * Accepts a Long and ignores it; a single shared instance.
 */
internal object RingtoneScreenContentLongAction2 : (Long) -> Unit {
    operator override fun invoke(value: Long) {
    }
}
