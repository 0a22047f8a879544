package com.fenberex.kood.music.player.data.lyrics

import com.fenberex.kood.music.player.data.db.TrackEntity

/** Sibling LRC file name for a track: CUE tracks use the track title, others the
 *  audio file's base name; both with `.lrc` appended. */
internal fun lyricFileName(track: TrackEntity): String = if (track.sourceType == TrackEntity.SOURCE_CUE_VIRTUAL)
    "${track.title}.lrc"
else
    "${track.relPath.substringAfterLast('/').substringBeforeLast('.')}.lrc"
