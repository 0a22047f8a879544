package com.fenberex.kood.music.player.ui.editor

/**
 * One-off results of the tag editor, delivered once through the view model's events channel.
 */
sealed interface TagEditorEvent {
    data class Saved(val message: String) : TagEditorEvent
    data class Failed(val reason: String, val canDbOnly: Boolean) : TagEditorEvent
    data object Nothing : TagEditorEvent
    data object Nudge : TagEditorEvent
}
