/*
 * Keys a song as "song", NUL, then its track id; the Int parameter is ignored.
 */
package com.fenberex.kood.music.player.ui.search

import com.fenberex.kood.music.player.data.db.TrackEntity

private val SearchResultListSongKey = { _: Int, track: TrackEntity -> "song\u0000${track.id}" }
