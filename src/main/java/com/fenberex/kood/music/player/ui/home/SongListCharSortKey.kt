/*
 * Maps a character to itself, so sorting follows natural Char order.
 */
package com.fenberex.kood.music.player.ui.home

internal object SongListCharSortKey : (Char) -> Comparable<*> {
    override fun invoke(c: Char): Comparable<*> = c
}
