/*
 * Normalizes the update, resolves the art hash and writes only the database, returning false on
 * any error except cancellation, which propagates.
 */
package com.fenberex.kood.music.player.data.tag

import com.fenberex.kood.music.player.data.db.TrackEntity

import java.util.concurrent.CancellationException

internal suspend fun TagEditor.writeDbOnlyResult(
    update: TagUpdate,
    track: TrackEntity,
): Boolean =
    try {
        val normalized = normalizeUpdate(update)
        val artHash = artHashFor(track, normalized)
        writeDatabase(track, normalized, artHash)
        true
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        false
    }
