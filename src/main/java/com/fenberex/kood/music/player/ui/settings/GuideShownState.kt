/*
 * Supplies a Compose state holder starting at false; each invoke returns a new, independent
 * instance.
 */
package com.fenberex.kood.music.player.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object GuideShownState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(false)
    }
}
