package com.fenberex.kood.music.player.ui.home

// Sort key that places '#' after all other letters.
internal object SongListHashSortKey : (Char) -> Comparable<*> {
    /**
     * false sorts before true, so only '#' gets the larger key.
     */
    override fun invoke(c: Char): Comparable<*> = c == '#'
}
