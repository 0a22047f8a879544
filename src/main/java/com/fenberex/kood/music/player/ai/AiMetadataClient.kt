package com.fenberex.kood.music.player.ai

private val PERCENT_ENCODED_SEPARATOR = Regex("(?i)%2f|%5c")

/**
 * 剥离样本文件名的路径成分，仅保留文件名本身。
 * 同时处理字面量与百分号编码（%2F/%5C）形式的分隔符。
 */
internal fun sanitizeFileName(fileName: String): String {
    val literal = fileName.substringAfterLast('/').substringAfterLast('\\')
    // Case-insensitive. Example: "a%2Fb%5Cc.mp3" gives "c.mp3"; a trailing separator gives "".
    val lastEncoded = PERCENT_ENCODED_SEPARATOR.findAll(literal).lastOrNull() ?: return literal
    return literal.substring(lastEncoded.range.last + 1)
}
