/*
 * Remembers a text-change handler that writes the new string into the DISC_NO field through
 * onFieldChange.
 */
package com.fenberex.kood.music.player.ui.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.fenberex.kood.music.player.data.tag.TagField

@Composable private fun DiscNoChanged(viewModel: TagEditorViewModel): (String) -> Unit = remember(viewModel) { { viewModel.onFieldChange(TagField.DISC_NO, it) } }
