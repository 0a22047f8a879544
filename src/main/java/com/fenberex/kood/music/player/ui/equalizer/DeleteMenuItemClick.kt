/*
 * Clears the menu's expanded flag first and then runs the delete action, so the menu closes before
 * deletion goes ahead.
 */
package com.fenberex.kood.music.player.ui.equalizer

import androidx.compose.runtime.MutableState

internal class DeleteMenuItemClick(
    private val onDelete: () -> Unit,
    private val menuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = false
        onDelete()
    }
}
