/*
 * Holds the form and session that each adopt or revert step returns together.
 */
package com.fenberex.kood.music.player.ui.editor

data class AiAdoptionResult(
    val form: TagEditorFormState,
    val session: AiSuggestionSession,
)
