/*
 * Models the four outcomes of setting a ringtone; being sealed, a when over it can cover every
 * case.
 */
package com.fenberex.kood.music.player.playback.ringtone

/** 设置铃声动作的结果。 */
sealed interface RingtoneResult {
    data object Set : RingtoneResult
    data object NeedWriteSettings : RingtoneResult
    data class SavedOnly(val path: String) : RingtoneResult
    data class Failed(val message: String) : RingtoneResult
}
