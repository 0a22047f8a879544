/*
 * Closed set of AI suggestion states, so a when expression over it needs no else branch.
 */
package com.fenberex.kood.music.player.ui.editor

import com.fenberex.kood.music.player.ai.AiErrorKind
import com.fenberex.kood.music.player.ai.AiSuggestion

sealed interface AiUiState {
    data object Disabled : AiUiState
    data object NotConfigured : AiUiState
    data object Loading : AiUiState
    /**
     * Only this state carries a suggestion.
     */
    data class Ready(val suggestion: AiSuggestion) : AiUiState
    data class Error(
        val kind: AiErrorKind,
        val message: String,
    ) : AiUiState
}
