package com.fenberex.kood.music.player.playback

import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.data.lossless.LosslessCacheRepository
import java.io.File

/**
 * Returns the lossless cache file for [startTrack], or `null` when it isn't cached.
 */
internal fun loadCachedFile(
    cache: LosslessCacheRepository,
    startTrack: TrackEntity,
): File? = cache.cachedFile(startTrack)
