/*
 * Remembers a text-change handler that writes the new string into the TITLE field through
 * onFieldChange.
 */
package com.fenberex.kood.music.player.ui.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.fenberex.kood.music.player.data.tag.TagField

@Composable private fun TitleChanged(viewModel: TagEditorViewModel): (String) -> Unit = remember(viewModel) { { viewModel.onFieldChange(TagField.TITLE, it) } }
