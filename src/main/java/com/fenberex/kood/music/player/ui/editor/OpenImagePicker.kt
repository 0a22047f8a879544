/*
 * Launches the photo picker restricted to images through the supplied launcher; the picked Uri,
 * which may be null when nothing is chosen, goes to that launcher's own result callback.
 */
package com.fenberex.kood.music.player.ui.editor

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

internal class OpenImagePicker(
    private val picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>,
) : () -> Unit {
    override fun invoke() {
        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }
}
