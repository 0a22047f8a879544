package com.fenberex.kood.music.player.ai

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * 把模型回复的文本解析为 [AiSuggestion]：回复应是 SYSTEM_PROMPT 要求的 JSON 对象，
 * 容忍外面包了一层 Markdown 代码块；不是 JSON 对象时返回 null。
 */
object AiResponseParser {

    fun parse(content: String): AiSuggestion? {
        val root = runCatching { Json.parseToJsonElement(stripCodeFence(content.trim())) }
            .getOrNull() as? JsonObject ?: return null
        return AiSuggestion(
            title = root.text("title"),
            artist = root.text("artist"),
            album = root.text("album"),
            albumArtist = root.text("albumArtist"),
            year = root.text("year"),
            genre = root.text("genre"),
            trackNo = root.text("trackNo"),
            confidence = (root["confidence"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.doubleOrNull,
            note = root.text("note"),
        )
    }

    /** "```json\n{…}\n```" 去掉首行与结尾的围栏；没有围栏时原样返回。 */
    private fun stripCodeFence(text: String): String {
        if (!text.startsWith("```")) return text
        return text.substringAfter('\n', "").trimEnd().removeSuffix("```")
    }

    /** 字符串原样取用，数字（如 2001、3）转为字符串；空白、null、布尔、数组和对象都视为没有建议。 */
    private fun JsonObject.text(key: String): String? {
        val value: JsonElement = this[key] ?: return null
        if (value !is JsonPrimitive || value is JsonNull) return null
        if (!value.isString && value.doubleOrNull == null) return null
        return value.content.trim().takeIf { it.isNotEmpty() }
    }
}
