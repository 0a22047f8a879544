/*
 * User AI settings: by default AI is off and there is no key, so suggest fails locally until both
 * are set.
 */
package com.fenberex.kood.music.player.ai

data class AiConfig(
    val enabled: Boolean = false,
    val provider: AiProvider = AiProvider.DEEPSEEK,
    val baseUrl: String = AiProvider.DEEPSEEK.defaultBaseUrl,
    val model: String = AiProvider.DEEPSEEK.defaultModel,
    val apiKey: String? = null,
)
