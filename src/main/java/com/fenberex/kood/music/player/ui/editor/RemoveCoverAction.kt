/*
 * Remembers one lambda per view model that asks it to remove the cover.
 */
package com.fenberex.kood.music.player.ui.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable private fun RemoveCoverAction(viewModel: TagEditorViewModel): () -> Unit = remember(viewModel) { { viewModel.removeCover() } }
