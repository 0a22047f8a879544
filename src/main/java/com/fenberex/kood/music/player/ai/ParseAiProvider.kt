package com.fenberex.kood.music.player.ai

/**
 * 把用户存过的字符串名称解析回 [AiProvider]。
 * 未知名称降级为默认 provider，而不是抛出异常。
 */
internal fun parseAiProvider(storedName: String): AiProvider =
    AiProvider.entries.firstOrNull { it.name == storedName } ?: AiProvider.DEEPSEEK
