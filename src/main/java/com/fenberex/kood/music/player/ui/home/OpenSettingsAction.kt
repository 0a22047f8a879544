/*
 * Menu action that collapses the menu by setting its expanded state to false, then calls
 * onOpenSettings.
 */
package com.fenberex.kood.music.player.ui.home

import androidx.compose.runtime.MutableState

internal class OpenSettingsAction(
    private val onOpenSettings: () -> Unit,
    private val menuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = false
        onOpenSettings()
    }
}
