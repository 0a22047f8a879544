/*
 * Writes each edited name into the shared playlist name state, which SaveAsPlaylistClick later
 * trims and saves.
 */
package com.fenberex.kood.music.player.ui.queue

import androidx.compose.runtime.MutableState

internal class PlaylistNameChange(
    private val playlistName: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(name: String) = run { playlistName.value = name }
}
