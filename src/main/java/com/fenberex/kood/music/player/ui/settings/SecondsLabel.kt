/*
 * Formats seconds as a rounded whole number with a unit, e.g. 2.4 gives "2 秒".
 */
package com.fenberex.kood.music.player.ui.settings

import kotlin.math.roundToInt

internal object SecondsLabel : (Float) -> String {
    override fun invoke(seconds: Float): String {
        return "${seconds.roundToInt()} 秒"
    }
}
