/*
 * Pairs an AI provider with its display label and a tag string.
 */
package com.fenberex.kood.music.player.ui.settings

import com.fenberex.kood.music.player.ai.AiProvider

internal data class AiProviderOption(val provider: AiProvider, val label: String, val tag: String)
