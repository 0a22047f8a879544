package com.fenberex.kood.music.player.ai

/**
 * 支持的 LLM 提供商，及其默认 Base URL 与模型。
 */
enum class AiProvider(val defaultBaseUrl: String, val defaultModel: String) {
    DEEPSEEK("https://api.deepseek.com", "deepseek-chat"),
    /** 通义千问 */
    QWEN("https://dashscope.aliyuncs.com/compatible-mode/v1", "qwen-plus"),
    /**
     * Empty defaults, so the user must supply the base URL and model.
     */
    CUSTOM("", ""),
}
