/*
 * Each call returns a new MutableState holding false; it is private, so it is usable only within
 * this file.
 */
package com.fenberex.kood.music.player.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object InitialBackgroundGuideState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> = mutableStateOf(false)
}
