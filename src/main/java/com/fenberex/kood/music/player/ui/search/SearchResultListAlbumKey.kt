/*
 * Keys an album as "album", its name and its artist joined by NUL characters.
 */
package com.fenberex.kood.music.player.ui.search

import com.fenberex.kood.music.player.data.repository.AlbumGroup

private val SearchResultListAlbumKey = { album: AlbumGroup -> "album\u0000${album.name}\u0000${album.albumArtist.orEmpty()}" }
