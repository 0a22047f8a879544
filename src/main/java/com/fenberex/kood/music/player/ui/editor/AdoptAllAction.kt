/*
 * Remembers one lambda per view model that forwards an adopt-all tap to onAiAdoptAll, reused
 * across recompositions.
 */
package com.fenberex.kood.music.player.ui.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable private fun AdoptAllAction(viewModel: TagEditorViewModel): () -> Unit = remember(viewModel) { { viewModel.onAiAdoptAll() } }
