/*
 * Sealed outcomes of a tag write: Success carries TagData, CueSuccess carries nothing, and Failure
 * carries a reason.
 */
package com.fenberex.kood.music.player.data.tag

sealed interface TagWriteResult {
    data class Success(val tags: TagData) : TagWriteResult
    data object CueSuccess : TagWriteResult
    data class Failure(val reason: String, val canDbOnly: Boolean = true) : TagWriteResult
}
