/*
 * Read-only holder; EMPTY is one shared instance whose two lists are both empty.
 */
package com.fenberex.kood.music.player.ui.home

/** 每首歌曲的首字母索引，以及出现过的字母列表 */
class SongIndex(
    val firstLetterByTrack: List<Char>,
    val letters: List<Char>,
) {
    companion object {
        val EMPTY = SongIndex(emptyList(), emptyList())
    }
}
