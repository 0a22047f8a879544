/*
 * Derives a title and an optional artist from a file name without its extension. It strips a
 * leading track number, then splits at a spaced hyphen. If neither pattern matches, the trimmed
 * name is used as the title.
 */
package com.fenberex.kood.music.player.core.format

/**
 * 文件名保底解析（不联网不调 AI）。
 * 仅提取「歌名 - 歌手」与去前导序号，无法识别则返回原名去扩展名。
 */
object FileNameParser {
    /**
     * Matches one to three digits, then '-' or '.', with optional spaces around it. For example,
     * "03 - Intro" leaves "Intro".
     */
    private val LEADING_TRACK_NUMBER = Regex("""^\d{1,3}\s*[-.]\s*(.+)$""")
    private val ARTIST_TITLE = Regex("""^(.+?)\s+-\s+(.+)$""")

    fun parse(nameWithoutExtension: String): ParsedName {
        val trimmed = nameWithoutExtension.trim()
        var name = trimmed

        // 去掉前导序号「01.」「03 - 」等
        val numbered = LEADING_TRACK_NUMBER.matchEntire(name)
        if (numbered != null) {
            name = numbered.groupValues[1].trim().ifEmpty { name }
        }

        // 符合「歌名 - 歌手」则拆分为 歌名=后半、歌手=前半
        val artistTitle = ARTIST_TITLE.matchEntire(name)
        // The first group is lazy, so the split happens at the first " - ". For example, "01.
        // Adele - Hello" becomes "Adele - Hello", which gives title "Hello" and artist "Adele". "A
        // - B - C" gives artist "A" and title "B - C".
        if (artistTitle != null) {
            val title = artistTitle.groupValues[2].trim()
            if (title.isNotEmpty()) {
                val artist = artistTitle.groupValues[1].trim().ifEmpty { null }
                return ParsedName(title = title, artist = artist)
            }
        }

        // With no spaced hyphen, "07.Intro" gives title "Intro" and no artist.
        return ParsedName(
            title = name.ifEmpty { trimmed },
            artist = null,
        )
    }
}
