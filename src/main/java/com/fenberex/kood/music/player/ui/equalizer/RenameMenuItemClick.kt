/*
 * Clears the menu's expanded flag first and then starts the rename action, so the menu is
 * dismissed before renaming begins.
 */
package com.fenberex.kood.music.player.ui.equalizer

import androidx.compose.runtime.MutableState

internal class RenameMenuItemClick(
    private val onRename: () -> Unit,
    private val menuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = false
        onRename()
    }
}
