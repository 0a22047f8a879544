package com.fenberex.kood.music.player.playback

import androidx.media3.common.MediaItem
import com.fenberex.kood.music.player.data.db.TrackEntity

/**
 * Builds the queue — one [MediaItem] per track via [PlaybackConnection.mediaItemFactory].
 */
internal fun PlaybackConnection.buildMediaItems(tracks: List<TrackEntity>): List<MediaItem> =
    tracks.map { mediaItemFactory.fromTrack(it) }
