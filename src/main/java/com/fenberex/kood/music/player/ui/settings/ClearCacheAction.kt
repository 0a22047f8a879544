/*
 * Closes the clear-cache confirmation, then, in the supplied scope, asks the view model to clear
 * the lossless cache and shows a short toast whose text depends on whether clearing succeeded.
 */
package com.fenberex.kood.music.player.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ClearCacheAction(
    private val scope: CoroutineScope,
    private val showClearConfirmation: MutableState<Boolean>,
    private val viewModel: SettingsViewModel,
    private val context: Context,
) : () -> Unit {
    override fun invoke() {
        // Hidden before launching, so the dialog closes at once even while clearing is still
        // running.
        showClearConfirmation.value = false
        scope.launch {
            val cleared = viewModel.clearLosslessCache()
            Toast.makeText(
                context,
                if (cleared) "已清理无损缓存" else "清理失败，请稍后重试",
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
}
