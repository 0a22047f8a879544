package com.fenberex.kood.music.player.ui.editor

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Opens the picker limited to images; the launcher's result is a Uri, or null if the user cancels.
 */
@Composable private fun OpenImagePicker(picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>): () -> Unit = remember(picker) {
    { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
}
