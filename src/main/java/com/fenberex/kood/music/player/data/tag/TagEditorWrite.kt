/*
 * Runs writeCue for CUE-virtual tracks and writeFile otherwise, turning any exception except
 * cancellation into a Failure with canDbOnly true.
 */
package com.fenberex.kood.music.player.data.tag

import com.fenberex.kood.music.player.data.db.TrackEntity

import java.util.concurrent.CancellationException

private suspend fun TagEditor.writeTagResult(
    track: TrackEntity,
    normalized: TagUpdate,
): TagWriteResult =
    try {
        if (track.sourceType == TrackEntity.SOURCE_CUE_VIRTUAL) writeCue(track, normalized) else writeFile(track, normalized)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        TagWriteResult.Failure(e.message ?: "标签写入失败", true)
    }
