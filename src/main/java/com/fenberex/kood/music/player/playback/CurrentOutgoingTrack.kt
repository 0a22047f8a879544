package com.fenberex.kood.music.player.playback

/**
 * The outgoing playing track with its current position/duration, read via the controller accessors.
 * null before the controller exists; the id is null when the current item has no positive numeric media id.
 */
internal fun PlaybackConnection.currentOutgoingTrack(): PlaybackConnection.OutgoingTrack? {
    val c = controller ?: return null
    // Non-numeric, zero or negative ids become null, e.g. "42" gives 42 and "0" gives null.
    val id = c.currentMediaItem?.mediaId?.toLongOrNull()?.takeIf { it > 0 }
    return PlaybackConnection.OutgoingTrack(id, c.currentPosition, c.duration)
}
