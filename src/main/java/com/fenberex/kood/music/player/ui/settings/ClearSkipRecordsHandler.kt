/*
 * Acts as a no-argument callback that launches a coroutine in the given scope to clear skip
 * records, then shows the success or failure message.
 */
package com.fenberex.kood.music.player.ui.settings

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ClearSkipRecordsHandler(
    private val scope: CoroutineScope,
    private val viewModel: SettingsViewModel,
    private val snackbarHostState: SnackbarHostState
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val success = viewModel.clearSkipRecords()
            val message = if (success) "已清除跳过记录" else "清除失败，请稍后重试"
            // showSnackbar suspends, so it must stay inside the launched coroutine.
            snackbarHostState.showSnackbar(message = message)
        }
    }
}
