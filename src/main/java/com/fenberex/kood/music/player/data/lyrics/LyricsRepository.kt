package com.fenberex.kood.music.player.data.lyrics

import android.net.Uri
import com.fenberex.kood.music.player.data.db.TrackDao
import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.data.documents.DocumentAccess
import com.fenberex.kood.music.player.data.tag.TagReader
import java.util.concurrent.CancellationException

/** Reads lyrics: a sibling `.lrc` next to the audio file, else the lyrics embedded
 *  in the file's tags; sibling wins. Returns null when there are no lyrics at all. */
class LyricsRepository(
    private val access: DocumentAccess,
    private val tagReader: TagReader,
    private val trackDao: TrackDao,
) {
    suspend fun load(track: TrackEntity): Lyrics? {
        val uri = Uri.parse(track.uri)
        // A missing sibling, an unreadable file or a parse failure all give null, so loading falls
        // through to the embedded tags.
        val fromSibling = try {
            access.findSibling(uri, lyricFileName(track))
                ?.let { access.readBytes(it) }
                ?.let { LrcParser.parse(it) }
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation is not swallowed by the generic catch below.
            throw e
        } catch (e: Exception) {
            null
        }
        val lyrics = fromSibling
            ?: try {
                tagReader.read(uri).lyrics?.let { LrcParser.parse(it) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Tag read errors also give null, so load returns null rather than throwing.
                null
            }
            ?: return null
        // The DB-persisted offset is authoritative; reflect it on the returned copy.
        val dbTrack = trackDao.getById(track.id)
        // Uses the passed entity's offset when the row is no longer in the database.
        return lyrics.copy(offsetMs = dbTrack?.lyricOffsetMs ?: track.lyricOffsetMs)
    }

    /** Adds [deltaMs] to the track's stored lyric offset. */
    suspend fun adjustOffset(trackId: Long, deltaMs: Long) {
        trackDao.incrementLyricOffset(trackId, deltaMs)
    }
}
