package com.fenberex.kood.music.player.ui.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenberex.kood.music.player.ui.BackTitleBar

/**
 * Top app bar entry with a back button to return to the previous screen.
 */
internal class SettingsTopBarItem(
  private val onBack: () -> Unit,
) {
  /**
   * Extension on LazyItemScope so it can be emitted as a list item.
   */
  @Composable
  fun LazyItemScope.Content() {
    BackTitleBar("设置", "settings", onBack)
  }
}
