/*
 * Remembers one lambda per view model that asks it to retry through onAiRetry.
 */
package com.fenberex.kood.music.player.ui.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable private fun RetryAction(viewModel: TagEditorViewModel): () -> Unit = remember(viewModel) { { viewModel.onAiRetry() } }
