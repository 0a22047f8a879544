/*
 * Bundles one search's matches as three separate lists: tracks, album groups and artist groups.
 */
package com.fenberex.kood.music.player.ui.search

import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.data.repository.AlbumGroup
import com.fenberex.kood.music.player.data.repository.ArtistGroup

/**
 * Equality compares all three lists, and any list may be empty.
 */
data class SearchResults(
    val songs: List<TrackEntity>,
    val albums: List<AlbumGroup>,
    val artists: List<ArtistGroup>,
)
