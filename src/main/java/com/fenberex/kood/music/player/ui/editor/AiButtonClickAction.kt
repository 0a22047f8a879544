/*
 * Remembers one lambda per view model that passes the AI button click to onAiButtonClick.
 */
package com.fenberex.kood.music.player.ui.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable private fun AiButtonClickAction(viewModel: TagEditorViewModel): () -> Unit = remember(viewModel) { { viewModel.onAiButtonClick() } }
