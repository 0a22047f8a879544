package com.fenberex.kood.music.player.data.lyrics

/**
 * LrcParser always sets offsetMs to 0, so adding it again changes nothing.
 */
data class Lyrics(
    val lines: List<LyricLine>,   // 按 timeMs 升序
    val offsetMs: Long,           // [offset:±ms] 已合并到各 line.timeMs
    val isSynced: Boolean,        // 有任一带时间戳的歌词行即 true；否则降级纯文本（lines 只有一条 text，整段）
)
