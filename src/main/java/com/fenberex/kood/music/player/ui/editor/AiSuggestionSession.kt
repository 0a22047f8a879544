/*
 * Tracks which suggested tag values have been copied into the editor form, and lets each one be
 * undone. Every operation returns a new form and a copied session inside an AiAdoptionResult, and
 * leaves its inputs unchanged. The adopted map is the shared state: adopt records the form value
 * it replaces, and revert writes that value back and drops the entry. Revert therefore needs the
 * session returned by the matching adopt.
 */
package com.fenberex.kood.music.player.ui.editor

import com.fenberex.kood.music.player.ai.AiSuggestion
import com.fenberex.kood.music.player.data.tag.TagField

data class AiSuggestionSession(
    val suggestion: AiSuggestion,
    // Adopted fields mapped to the form value they replaced, used by revert.
    val adopted: Map<TagField, String> = emptyMap(),
) {
    val fields: List<AiSuggestedField>
        get() = suggestedFields(suggestion)

    fun suggestedValue(field: TagField): String? = suggestion.valueFor(field)

    fun isAdopted(field: TagField): Boolean = field in adopted

    fun canAdopt(field: TagField): Boolean = suggestedValue(field) != null && !isAdopted(field)

    fun adopt(form: TagEditorFormState, field: TagField): AiAdoptionResult {
        val value = suggestedValue(field) ?: return AiAdoptionResult(form, this)
        // A field with no suggested value, or one already adopted, returns the inputs as they
        // were; adopting it again would overwrite the saved original with the suggested value.
        if (isAdopted(field)) return AiAdoptionResult(form, this)
        return AiAdoptionResult(
            form = form.withValue(field, value),
            session = copy(adopted = adopted + (field to form.valueFor(field))),
        )
    }

    fun adoptAll(form: TagEditorFormState): AiAdoptionResult {
        var currentForm = form
        var currentSession = this
        fields.forEach { item ->
            val result = currentSession.adopt(currentForm, item.field)
            currentForm = result.form
            currentSession = result.session
        }
        return AiAdoptionResult(currentForm, currentSession)
    }

    fun revert(form: TagEditorFormState, field: TagField): AiAdoptionResult {
        val original = adopted[field] ?: return AiAdoptionResult(form, this)
        return AiAdoptionResult(
            form = form.withValue(field, original),
            session = copy(adopted = adopted - field),
        )
    }
}
