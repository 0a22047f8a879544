/*
 * A string callback that accepts a name and does nothing with it.
 */
package com.fenberex.kood.music.player.ui.equalizer

internal object NoOpStringSelect : (String) -> Unit {
    override fun invoke(name: String): Unit = Unit
}
