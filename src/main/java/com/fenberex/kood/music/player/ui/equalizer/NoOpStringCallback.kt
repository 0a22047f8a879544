/*
 * A single-string callback that ignores the name passed in and does nothing.
 */
package com.fenberex.kood.music.player.ui.equalizer

internal object NoOpStringCallback : (String) -> Unit {
    override fun invoke(name: String): Unit = Unit
}
