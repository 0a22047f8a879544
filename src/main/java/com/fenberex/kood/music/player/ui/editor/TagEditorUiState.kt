package com.fenberex.kood.music.player.ui.editor

import com.fenberex.kood.music.player.data.tag.TagField

/** UI state of the tag editor. */
data class TagEditorUiState(
    val loaded: Boolean = false,
    val notFound: Boolean = false,
    val isCue: Boolean = false,
    val form: TagEditorFormState = TagEditorFormState(),
    val initial: TagEditorFormState = TagEditorFormState(),
    /** Processed cover (JPEG bytes) for preview; `null` = no cover. */
    val coverPreviewJpeg: ByteArray? = null,
    /** Hash of the existing cover. */
    val existingCoverHash: String? = null,
    /** The user has explicitly removed the cover. */
    val removeCover: Boolean = false,
    val saving: Boolean = false,
    val validationMessage: String? = null,
    /** State of the AI tag-suggestion assistant. */
    val aiState: AiUiState? = null,
    /** Adopted AI suggestions: each field mapped to the form value it replaced. */
    val aiAdopted: Map<TagField, String> = emptyMap(),
    /** Whether the AI privacy notice dialog is shown. */
    val aiShowPrivacyDialog: Boolean = false,
)
