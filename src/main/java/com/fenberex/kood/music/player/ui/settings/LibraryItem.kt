/*
 * Shows the library settings in a lazy list. The chosen music folder URI, song count, scan
 * progress and short-track exclusion threshold are read from Compose state and passed to
 * LibrarySection. Picking a folder goes through the activity result launcher, a rescan is handed
 * to the view model, and a new threshold is saved to SettingsRepository in a coroutine on the
 * given scope.
 */
package com.fenberex.kood.music.player.ui.settings

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.fenberex.kood.music.player.data.scan.ScanProgress
import com.fenberex.kood.music.player.data.settings.SettingsRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LibraryItem(
  private val viewModel: SettingsViewModel,
  private val musicTreeUri: State<String?>,
  private val songCount: State<Int>,
  private val scanProgress: State<ScanProgress>,
  private val excludeShortSeconds: State<Int>,
  private val folderPicker: ManagedActivityResultLauncher<Uri?, Uri?>,
  private val scope: CoroutineScope,
  private val settings: SettingsRepository,
) {
  @Composable
  fun LazyItemScope.Content() {
    LibrarySection(
      musicTreeUri = musicTreeUri.value,
      songCount = songCount.value,
      scanProgress = scanProgress.value,
      excludeShortSeconds = excludeShortSeconds.value,
      onPickFolder = { folderPicker.launch(null) },
      onRescan = viewModel::rescan,
      onExcludeShortChange = { seconds ->
        scope.launch { settings.setExcludeShortSeconds(seconds) }
      },
    )
  }
}
