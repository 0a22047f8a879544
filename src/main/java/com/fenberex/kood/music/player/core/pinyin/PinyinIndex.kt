/*
 * Turns Chinese text into lowercase toneless pinyin for sorting, for one-letter index headings and
 * for search. Every character goes through pinyinOf, which keeps only the first reading that
 * pinyin4j returns, and characters with no reading pass through unchanged. matches builds three
 * views of each field: stripped raw text, full pinyin and initials. It returns on the first hit.
 */
package com.fenberex.kood.music.player.core.pinyin

import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType

/**
 * 中文歌名/歌手/专辑的拼音排序、首字母提取与搜索匹配。
 *
 * 拼音由 pinyin4j 提供。匹配支持三种方式：
 * - 原文匹配：忽略空格、不区分大小写。
 * - 全拼匹配：中文按无音调拼音比较。
 * - 首字母匹配：中文按拼音首字母比较。
 */
internal object PinyinIndex {

    /**
     * Shared by every pinyinOf call; lowercase without tones makes "中" come out as "zhong", so
     * keys and queries compare plain letters.
     */
    private val outputFormat = HanyuPinyinOutputFormat().apply {
        caseType = HanyuPinyinCaseType.LOWERCASE
        toneType = HanyuPinyinToneType.WITHOUT_TONE
    }

    /** 用于索引分组的首字母：英文直接取首字母大写，中文取拼音首字母，否则返回 '#'。 */
    fun firstLetter(text: String): Char {
        // Leading whitespace is skipped, so " 周" groups under Z; empty or all-blank text falls
        // back to '#'.
        val first = text.trimStart().firstOrNull() ?: return '#'
        if (first in 'A'..'Z' || first in 'a'..'z') return first.uppercaseChar()
        val pinyin = pinyinOf(first) ?: return '#'
        val head = pinyin.firstOrNull()?.uppercaseChar() ?: return '#'
        // Any reading whose first letter is outside A–Z also goes to '#'.
        return if (head in 'A'..'Z') head else '#'
    }

    /** 排序键：非中文字符保留，中文替换为无音调拼音，结果转小写。 */
    fun sortKey(text: String): String {
        if (text.isEmpty()) return ""
        val sb = StringBuilder(text.length * 2)
        // Example: "周杰伦 Live" becomes "zhoujielun live"; the space is kept here, unlike in
        // initials.
        for (c in text) {
            val pinyin = pinyinOf(c)
            if (pinyin != null) sb.append(pinyin) else sb.append(c)
        }
        return sb.toString().lowercase()
    }

    /** 全拼：中文转小写无音调拼音，非中文原样（转小写）。 */
    fun full(text: String): String = sortKey(text)

    /** 首字母：中文取拼音首字母，其余字符转小写，空格去除。 */
    fun initials(text: String): String {
        val sb = StringBuilder(text.length)
        for (c in text) {
            if (c.isWhitespace()) continue
            val pinyin = pinyinOf(c)
            if (pinyin != null) {
                // Only the first letter of each reading is kept, so "周杰伦" gives "zjl" and "A调"
                // gives "ad".
                if (pinyin.isNotEmpty()) sb.append(pinyin[0])
            } else {
                sb.append(c.lowercaseChar())
            }
        }
        return sb.toString()
    }

    /**
     * 判断查询是否命中任一字段。支持原文（忽略空格）、全拼、首字母匹配。
     * 查询为空时返回 false。
     */
    fun matches(query: String, vararg fields: String?): Boolean {
        // The query loses all whitespace, so "zhou jie" still matches the stripped pinyin
        // "zhoujielun".
        val q = query.stripWhitespace().lowercase()
        if (q.isEmpty()) return false
        fields.forEach { field ->
            if (field.isNullOrBlank()) return@forEach
            val raw = field.stripWhitespace().lowercase()
            if (raw.contains(q)) return true
            // full keeps the spaces of the field, so it is stripped again before comparing.
            val full = full(field).stripWhitespace()
            if (full.contains(q)) return true
            val initials = initials(field).stripWhitespace()
            if (initials.contains(q)) return true
        }
        return false
    }

    private fun String.stripWhitespace(): String = filterNot { it.isWhitespace() }

    /** 用 pinyin4j 取单字的首个无音调拼音；非中文/取不到返回 null。 */
    private fun pinyinOf(c: Char): String? = runCatching {
        // Any exception from pinyin4j also becomes null, so the caller treats that character like
        // a non-Chinese one.
        PinyinHelper.toHanyuPinyinStringArray(c, outputFormat)?.firstOrNull()
    }.getOrNull()
}
