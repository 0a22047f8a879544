/*
 * Remembers a lambda that reverts the given TagField's AI change through onAiRevertField.
 */
package com.fenberex.kood.music.player.ui.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.fenberex.kood.music.player.data.tag.TagField

@Composable private fun RevertFieldAction(viewModel: TagEditorViewModel): (TagField) -> Unit = remember(viewModel) { { field -> viewModel.onAiRevertField(field) } }
