/*
 * Default open-settings callback that takes no arguments and does nothing.
 */
package com.fenberex.kood.music.player.ui.home

internal object OpenSettingsNoOp : () -> Unit {
    override fun invoke() = Unit
}
