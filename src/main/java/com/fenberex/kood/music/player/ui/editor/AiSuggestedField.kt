/*
 * Pairs a tag field with the value a suggestion offers for it.
 */
package com.fenberex.kood.music.player.ui.editor

import com.fenberex.kood.music.player.data.tag.TagField

data class AiSuggestedField(
    val field: TagField,
    val value: String,
)
