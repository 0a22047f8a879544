/*
 * Remembers a lambda, keyed on both the view model and the failure state, that clears any shown
 * failure before calling applyDbOnly.
 */
package com.fenberex.kood.music.player.ui.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable private fun ApplyDbOnlyAction(viewModel: TagEditorViewModel, failure: MutableState<TagEditorEvent.Failed?>): () -> Unit = remember(viewModel, failure) { { failure.value = null; viewModel.applyDbOnly() } }
