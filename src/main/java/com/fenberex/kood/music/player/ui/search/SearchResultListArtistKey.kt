/*
 * Keys an artist as "artist", NUL, then its name, apart from album and song keys.
 */
package com.fenberex.kood.music.player.ui.search

import com.fenberex.kood.music.player.data.repository.ArtistGroup

private val SearchResultListArtistKey = { artist: ArtistGroup -> "artist\u0000${artist.name}" }
