/*
 * Saves the queue under the entered playlist name in a coroutine, with the saving flag set around
 * the call. Afterwards it closes the save dialog and shows a toast saying whether the save worked.
 */
package com.fenberex.kood.music.player.ui.queue

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveAsPlaylistClick(
    private val scope: CoroutineScope,
    private val playlistName: MutableState<String>,
    private val context: Context,
    private val saving: MutableState<Boolean>,
    private val onSaveAsPlaylist: suspend (String) -> Boolean,
    private val showSaveDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke(): Unit = run {
                // The name is read and trimmed when the click happens, so "  Mix " is saved as
                // "Mix".
                val name = playlistName.value.trim()
                scope.launch {
                    saving.value = true
                    // A thrown exception counts as a failure, the same as a false result.
                    val success = runCatching { onSaveAsPlaylist(name) }.getOrDefault(false)
                    saving.value = false
                    // The dialog closes after both success and failure.
                    showSaveDialog.value = false
                    Toast.makeText(context, if (success) "已保存到歌单" else "保存失败", Toast.LENGTH_SHORT).show()
                }
            }
}
