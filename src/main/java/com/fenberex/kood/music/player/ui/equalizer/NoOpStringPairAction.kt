/*
 * A two-string callback taking an old and a new name that discards both.
 */
package com.fenberex.kood.music.player.ui.equalizer

internal object NoOpStringPairAction : (String, String) -> Unit {
    override fun invoke(
        oldName: String,
        newName: String,
    ): Unit = Unit
}
