/*
 * A boolean toggle callback that ignores its value and has no effect.
 */
package com.fenberex.kood.music.player.ui.equalizer

internal object NoOpBooleanChange : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean): Unit = Unit
}
