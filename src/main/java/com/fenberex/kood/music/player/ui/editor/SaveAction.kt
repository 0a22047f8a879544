/*
 * Remembers one lambda per view model that triggers its save.
 */
package com.fenberex.kood.music.player.ui.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable private fun SaveAction(viewModel: TagEditorViewModel): () -> Unit = remember(viewModel) { { viewModel.save() } }
