/*
 * Holds one SongSort option and, when invoked in a composition, shows its label as Text.
 */
package com.fenberex.kood.music.player.ui.home

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class SortOptionLabel(
    private val option: SongSort,
) {
    @Composable
    operator fun invoke() {
        Text(sortLabel(option))
    }
}
