package com.fenberex.kood.music.player.playback

import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.data.lossless.isLosslessConvertible

/** Clamps [startIndex] into the queue's bounds; 0 for an empty queue. */
fun clampQueueStartIndex(startIndex: Int, queueSize: Int): Int =
    if (queueSize > 0) startIndex.coerceIn(0, queueSize - 1) else 0

/** Queue-authoring gate: a track is queueable when it isn't missing and its
 * file is playable or lossless-convertible. */
fun TrackEntity.isQueueable(): Boolean =
    !isMissing && (isPlayable || isLosslessConvertible())
