/*
 * Immutable snapshot of the batch editor screen; every field has a default, so
 * BatchEditorUiState() gives a zero track count with loaded and saving both false.
 */
package com.fenberex.kood.music.player.ui.editor

data class BatchEditorUiState(
    val loaded: Boolean = false,
    val notFound: Boolean = false,
    val trackCount: Int = 0,
    val form: BatchEditorFormState = BatchEditorFormState(),
    val coverPreviewJpeg: ByteArray? = null,
    val removeCover: Boolean = false,
    val autoNumber: Boolean = false,
    val saving: Boolean = false,
    val validationMessage: String? = null,
)
