/*
 * Given an open callback and an artist, returns a click lambda that opens that artist by name.
 */
package com.fenberex.kood.music.player.ui.search

import com.fenberex.kood.music.player.data.repository.ArtistGroup

private val SearchResultListArtistAction = { onOpenArtist: (String) -> Unit, artist: ArtistGroup ->
    { onOpenArtist(artist.name) }
}
