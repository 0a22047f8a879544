/*
 * Shows the appearance settings in a lazy list. The current theme mode and lyrics font size are
 * read from Compose state and passed to AppearanceSection. Each change is saved to
 * SettingsRepository in a coroutine started on the given scope, so the click handler does not wait
 * for the write to finish.
 */
package com.fenberex.kood.music.player.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.fenberex.kood.music.player.data.settings.SettingsRepository
import com.fenberex.kood.music.player.ui.theme.ThemeMode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AppearanceItem(
  private val themeMode: State<ThemeMode>,
  private val lyricsFontSize: State<Int>,
  private val scope: CoroutineScope,
  private val settings: SettingsRepository,
) {
  @Composable
  fun LazyItemScope.Content() {
    // Reading each .value here makes this item recompose whenever that state changes.
    AppearanceSection(
      themeMode = themeMode.value,
      lyricsFontSize = lyricsFontSize.value,
      onThemeChange = { mode ->
        scope.launch { settings.setThemeMode(mode) }
      },
      onLyricsFontSizeChange = { sizeSp ->
        scope.launch { settings.setLyricsFontSize(sizeSp) }
      },
    )
  }
}
