/*
 * Uses the artist name as the key, so names must be unique within one lazy list.
 */
package com.fenberex.kood.music.player.ui.home

import com.fenberex.kood.music.player.data.repository.ArtistGroup

/** 按歌手名稳定作 key。 */
internal object ArtistNameKey : (ArtistGroup) -> Any {
    override fun invoke(it: ArtistGroup): Any = it.name
}
