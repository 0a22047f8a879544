/*
 * Formats a size as a rounded sp label, e.g. 14.6 gives "15 sp".
 */
package com.fenberex.kood.music.player.ui.settings

import kotlin.math.roundToInt

internal object FontSizeLabel : (Float) -> String {
    override fun invoke(size: Float): String {
        return "${size.roundToInt()} sp"
    }
}
