/*
 * Holds the state and callbacks the audio settings section needs and renders that section as a
 * lazy-list item, passing the current track and cache size each time it composes.
 */
package com.fenberex.kood.music.player.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.fenberex.kood.music.player.data.db.TrackEntity

class SettingsAudioItem(
    private val onOpenEqualizer: () -> Unit,
    private val currentTrack: State<TrackEntity?>,
    private val cacheSizeBytes: State<Long>,
    private val showClearConfirmation: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading value here subscribes this composable to both states, so a new track or cache
        // size recomposes the section.
        val track = currentTrack.value
        val cacheSize = cacheSizeBytes.value
        // Asks for confirmation before the cache is cleared
        val clearConfirm: () -> Unit = remember { { showClearConfirmation.value = true } }
        AudioSection(track, cacheSize, onOpenEqualizer, clearConfirm)
    }
}
