/*
 * Captures the whole result set and the tapped index, so onPlaySong receives both the list and the
 * starting position.
 */
package com.fenberex.kood.music.player.ui.search

/** 歌曲结果行的点击回调，交回全部结果和被点的位置。 */
internal class SearchResultSongClick(
    private val onPlaySong: (SearchResults, Int) -> Unit,
    private val results: SearchResults,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        onPlaySong(results, index)
    }
}
