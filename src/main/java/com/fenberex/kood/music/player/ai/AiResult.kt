package com.fenberex.kood.music.player.ai

/**
 * Sealed, so a when over Success and Failure is exhaustive.
 */
sealed interface AiResult {
    data class Success(val suggestion: AiSuggestion) : AiResult
    data class Failure(val kind: AiErrorKind, val message: String) : AiResult
}
