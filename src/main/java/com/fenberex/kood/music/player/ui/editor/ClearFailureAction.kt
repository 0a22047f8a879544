/*
 * Remembers a lambda that dismisses the current failure by setting the shared failure state to
 * null.
 */
package com.fenberex.kood.music.player.ui.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable private fun ClearFailureAction(failure: MutableState<TagEditorEvent.Failed?>): () -> Unit = remember(failure) { { failure.value = null } }
