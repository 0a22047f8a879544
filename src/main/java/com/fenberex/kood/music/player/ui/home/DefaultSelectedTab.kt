/*
 * Factory that returns a new tab-index state starting at 0, the songs tab.
 */
package com.fenberex.kood.music.player.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

internal object DefaultSelectedTab : () -> MutableIntState {
    override fun invoke(): MutableIntState = mutableIntStateOf(0)
}
