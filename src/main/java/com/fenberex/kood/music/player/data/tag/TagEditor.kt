/*
 * Edits a track's tags in its audio file or CUE sheet, then mirrors them into the track database.
 * Top-level helpers normalize an update so that blank strings and non-positive numbers become
 * clears, derive per-track batch updates, compute the database values, and check read-back tags
 * against the update. TagEditor.write normalizes first, then on the IO dispatcher takes the CUE
 * path when the track has a cue file or start time, and the file path otherwise. The file path
 * copies the original to a rollback file, tags a temporary copy through the bridge, verifies it,
 * writes it over the document, and copies it back to verify again. It restores the rollback if the
 * overwrite is not verified, and updates the database only after that check passes. Every Failure
 * built here carries canDbOnly = true.
 */
package com.fenberex.kood.music.player.data.tag

import android.net.Uri
import com.fenberex.kood.music.player.data.cue.CueParseResult
import com.fenberex.kood.music.player.data.cue.CueParser
import com.fenberex.kood.music.player.data.cue.CueTagWriter
import com.fenberex.kood.music.player.data.cue.CueTrackEdit
import com.fenberex.kood.music.player.data.db.TrackDao
import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.data.documents.DocumentAccess
import com.fenberex.kood.music.player.data.scan.CoverCache
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

// Blank strings and non-positive numbers are turned into explicit clears.
fun normalizeUpdate(raw: TagUpdate): TagUpdate {
    // Starts as a copy of the caller's clears; the helpers add each field whose value turned out
    // blank or non-positive, so the result holds the union of both.
    val clear = raw.clearFields.toMutableSet()
    return TagUpdate(
        title = normalizeStringValue(raw, clear, TagField.TITLE, raw.title),
        artist = normalizeStringValue(raw, clear, TagField.ARTIST, raw.artist),
        album = normalizeStringValue(raw, clear, TagField.ALBUM, raw.album),
        albumArtist = normalizeStringValue(raw, clear, TagField.ALBUM_ARTIST, raw.albumArtist),
        trackNo = normalizeNumberValue(raw, clear, TagField.TRACK_NO, raw.trackNo),
        discNo = normalizeNumberValue(raw, clear, TagField.DISC_NO, raw.discNo),
        year = normalizeNumberValue(raw, clear, TagField.YEAR, raw.year),
        genre = normalizeStringValue(raw, clear, TagField.GENRE, raw.genre),
        coverJpeg = if (raw.removeCover) null else raw.coverJpeg,
        removeCover = raw.removeCover,
        clearFields = clear,
    )
}

/**
 * A field already cleared wins over any value given for it. For example, title "  Hey " becomes
 * "Hey", while title "   " becomes null and TITLE is added to clear.
 */
private fun normalizeStringValue(
    update: TagUpdate,
    clear: MutableSet<TagField>,
    field: TagField,
    value: String?,
): String? = when {
    // Reads the caller's original clears; clear already holds those same fields, so the result is
    // the same either way.
    update.clearFields.contains(field) -> null
    value == null -> null
    value.trim().isEmpty() -> {
        clear.add(field)
        null
    }
    else -> value.trim()
}

/**
 * Same precedence as the string helper. For example, trackNo 7 stays 7, while 0 or -3 becomes null
 * and TRACK_NO is added to clear.
 */
private fun normalizeNumberValue(
    update: TagUpdate,
    clear: MutableSet<TagField>,
    field: TagField,
    value: Int?,
): Int? = when {
    update.clearFields.contains(field) -> null
    value == null -> null
    value <= 0 -> {
        clear.add(field)
        null
    }
    else -> value
}

/**
 * With autoNumber, the track at list index 0 gets trackNo 1 and index 4 gets 5. TRACK_NO is also
 * taken out of the clears, so a shared clear cannot cancel the numbering; normalizeUpdate runs
 * after this inside write.
 */
fun batchUpdateFor(
    update: TagUpdate,
    index: Int,
    autoNumber: Boolean,
): TagUpdate = if (autoNumber) {
    update.copy(trackNo = index + 1, clearFields = update.clearFields - TagField.TRACK_NO)
} else {
    update
}

/**
 * True when any value, clear or cover action is present; writeFile uses it to skip the file
 * entirely and only rewrite the database.
 */
val TagUpdate.hasChanges: Boolean
    get() = title != null ||
        artist != null ||
        album != null ||
        albumArtist != null ||
        trackNo != null ||
        discNo != null ||
        year != null ||
        genre != null ||
        clearFields.isNotEmpty() ||
        coverJpeg != null ||
        removeCover

/**
 * Snapshot of the stored tags in TagData form, with hasArtwork derived from whether artHash is
 * set; it is the Success payload when nothing changed.
 */
fun currentTagData(track: TrackEntity): TagData = TagData(
    title = track.title,
    artist = track.artist,
    album = track.album,
    albumArtist = track.albumArtist,
    trackNo = track.trackNo,
    discNo = track.discNo,
    year = track.year,
    genre = track.genre,
    hasArtwork = track.artHash != null,
)

/**
 * "Music/Album/01 Song.flac" gives "01 Song", and a name without a dot is kept whole. "dir/.flac"
 * leaves nothing before the dot, so it falls back to the trimmed whole path. Only a blank path
 * yields the constant name.
 */
fun displayFallbackTitle(relPath: String): String {
    val name = relPath.substringAfterLast('/').substringBeforeLast('.').trim().ifEmpty { relPath.trim() }
    return name.ifEmpty { "未知歌曲" }
}

/**
 * Clearing the title, or a stored title that is blank, falls back to the name derived from relPath
 * instead of null.
 */
fun dbTagValues(track: TrackEntity, update: TagUpdate): DbTagValues = DbTagValues(
    title = when {
        update.clearFields.contains(TagField.TITLE) -> displayFallbackTitle(track.relPath)
        update.title != null -> update.title
        track.title.isNotBlank() -> track.title
        else -> displayFallbackTitle(track.relPath)
    },
    artist = dbStringValue(update.clearFields, TagField.ARTIST, update.artist, track.artist),
    album = dbStringValue(update.clearFields, TagField.ALBUM, update.album, track.album),
    albumArtist = dbStringValue(update.clearFields, TagField.ALBUM_ARTIST, update.albumArtist, track.albumArtist),
    trackNo = dbNumberValue(update.clearFields, TagField.TRACK_NO, update.trackNo, track.trackNo),
    discNo = dbNumberValue(update.clearFields, TagField.DISC_NO, update.discNo, track.discNo),
    year = dbNumberValue(update.clearFields, TagField.YEAR, update.year, track.year),
    genre = dbStringValue(update.clearFields, TagField.GENRE, update.genre, track.genre),
)

/**
 * Precedence is clear, then the new value, then the trimmed stored value; a blank stored string
 * becomes null.
 */
private fun dbStringValue(
    clearFields: Set<TagField>,
    field: TagField,
    update: String?,
    track: String?,
): String? = when {
    clearFields.contains(field) -> null
    update != null -> update
    else -> track?.trim()?.takeIf { it.isNotEmpty() }
}

/**
 * Same precedence as strings, but stored numbers are kept as they are.
 */
private fun dbNumberValue(
    clearFields: Set<TagField>,
    field: TagField,
    update: Int?,
    track: Int?,
): Int? = when {
    clearFields.contains(field) -> null
    else -> update ?: track
}

/**
 * Checks only what the update asks for; fields that are neither set nor cleared are ignored.
 * Strings are compared after trimming both sides, so a read-back "Song " matches "Song". Cover
 * bytes are not compared, only whether artwork exists.
 */
fun tagDataMatches(tags: TagData, update: TagUpdate): Boolean {
    if (update.title != null && tags.title?.trim() != update.title.trim()) return false
    if (update.artist != null && tags.artist?.trim() != update.artist.trim()) return false
    if (update.album != null && tags.album?.trim() != update.album.trim()) return false
    if (update.albumArtist != null && tags.albumArtist?.trim() != update.albumArtist.trim()) return false
    if (update.trackNo != null && tags.trackNo != update.trackNo) return false
    if (update.discNo != null && tags.discNo != update.discNo) return false
    if (update.year != null && tags.year != update.year) return false
    if (update.genre != null && tags.genre?.trim() != update.genre.trim()) return false
    // forEach is inline, so the return below exits tagDataMatches itself on the first cleared
    // field that still has a value.
    update.clearFields.forEach { field ->
        val present = when (field) {
            TagField.TITLE -> !tags.title.isNullOrBlank()
            TagField.ARTIST -> !tags.artist.isNullOrBlank()
            TagField.ALBUM -> !tags.album.isNullOrBlank()
            TagField.ALBUM_ARTIST -> !tags.albumArtist.isNullOrBlank()
            TagField.TRACK_NO -> tags.trackNo != null
            TagField.DISC_NO -> tags.discNo != null
            TagField.YEAR -> tags.year != null
            TagField.GENRE -> !tags.genre.isNullOrBlank()
        }
        if (present) return false
    }
    if (update.coverJpeg != null && !tags.hasArtwork) return false
    if (update.removeCover && tags.hasArtwork) return false
    return true
}

/**
 * All temporary files live under tempRoot, in the edit and rollback subfolders, and are named by
 * track id.
 */
class TagEditor(
    internal val access: DocumentAccess,
    private val bridge: TagBridge,
    private val coverCache: CoverCache,
    private val trackDao: TrackDao,
    private val tempRoot: File,
) {
    /**
     * Normalization happens before the dispatcher switch. The CUE path is chosen if either cueFile
     * or cueStartMs is set, and writeCue fails if the other one is missing.
     */
    suspend fun write(track: TrackEntity, update: TagUpdate): TagWriteResult {
        val normalized = normalizeUpdate(update)
        return withContext(Dispatchers.IO) {
            if (track.cueFile != null || track.cueStartMs != null) {
                writeCue(track, normalized)
            } else {
                writeFile(track, normalized)
            }
        }
    }

    /**
     * Never touches the audio or CUE file; returns false instead of a reason when the write fails.
     */
    suspend fun writeDbOnly(track: TrackEntity, update: TagUpdate): Boolean = withContext(Dispatchers.IO) {
        writeDbOnlyResult(update, track)
    }

    /**
     * Tracks are written one at a time in list order, so the index used for auto-numbering is the
     * list position.
     */
    suspend fun writeBatch(
        tracks: List<TrackEntity>,
        update: TagUpdate,
        autoNumber: Boolean,
    ): BatchResult {
        val succeeded = mutableListOf<Long>()
        val failed = mutableListOf<Pair<Long, String>>()
        tracks.forEachIndexed { index, track ->
            val item = batchUpdateFor(update, index, autoNumber)
            when (val result = write(track, item)) {
                is TagWriteResult.Success,
                TagWriteResult.CueSuccess -> succeeded.add(track.id)
                is TagWriteResult.Failure -> failed.add(track.id to result.reason)
                else -> Unit
            }
        }
        // Successes are reported only as a count, while failures keep each track id with its
        // reason.
        return BatchResult(succeeded.size, failed)
    }

    internal suspend fun writeFile(track: TrackEntity, update: TagUpdate): TagWriteResult {
        val uri = Uri.parse(track.uri)
        // A missing document fails before any temporary file is created.
        if (!access.exists(uri)) {
            return TagWriteResult.Failure(NOT_FOUND, canDbOnly = true)
        }

        // With nothing to change the file is never opened, but the database row is still
        // rewritten, which re-applies the fallback title and trims stored strings.
        if (!update.hasChanges) {
            return try {
                writeDatabase(track, update, track.artHash)
                TagWriteResult.Success(currentTagData(track))
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                TagWriteResult.Failure(DB_FAILED, canDbOnly = true)
            }
        }

        val editRoot = File(tempRoot, EDIT_DIR)
        val rollbackRoot = File(tempRoot, ROLLBACK_DIR)
        if (!ensureDirectory(editRoot) || !ensureDirectory(rollbackRoot)) {
            return TagWriteResult.Failure("无法创建临时目录", canDbOnly = true)
        }
        // " FLAC " gives "flac", "mp3!" gives "mp3", and null or an all-symbol format gives "bin".
        val extension = tempExtension(track.format)
        val rollback = File(rollbackRoot, "${track.id}.bin")
        val edit = File(editRoot, "${track.id}.$extension")
        val verify = File(editRoot, "${track.id}-verify.$extension")
        val coverTemp = File(editRoot, "${track.id}-cover.jpg")
        // changedFinalUri is set just before the document is overwritten, and finalUriVerified is
        // set after the read-back passes; a rollback is needed only when the first is true and the
        // second is false.
        var changedFinalUri = false
        var finalUriVerified = false
        var artHash: String? = null
        // Assigned only on the success path, which is the only path that reaches the Success
        // below.
        lateinit var verifiedTags: TagData

        try {
            // The original is copied once into rollback, and the edit copy is made from that file
            // rather than from a second read of the document.
            access.copyTo(uri, rollback)
            rollback.copyTo(edit, overwrite = true)

            val coverPath = update.coverJpeg
                ?.let {
                    coverTemp.writeBytes(it)
                    coverTemp.path
                }

            if (!bridge.writeTags(edit.path, update, coverPath, update.removeCover)) {
                throw TagWriteException("标签写入失败")
            }
            // The temporary copy is verified before the document is touched, so a failure here
            // needs no rollback.
            val tagged = bridge.readTags(edit.path) ?: throw TagWriteException("标签写入后无法读回")
            if (!tagDataMatches(tagged, update)) throw TagWriteException("标签校验失败")

            // Set before writeFrom, so a partial overwrite that throws still triggers the
            // rollback.
            changedFinalUri = true
            access.writeFrom(uri, edit)
            // The document is copied into a separate file and read back, so the check covers what
            // was actually stored.
            access.copyTo(uri, verify)
            val readBack = bridge.readTags(verify.path) ?: throw TagWriteException("写入后无法读回")
            if (!tagDataMatches(readBack, update)) throw TagWriteException("写入校验失败")
            verifiedTags = readBack
            cleanup(rollback, edit, verify, coverTemp)
            finalUriVerified = true
            // Runs after finalUriVerified is set. A cover-cache failure therefore returns a
            // Failure without a rollback: the file keeps its new tags and the database is not
            // updated.
            artHash = artHashFor(track, update)
        } catch (e: CancellationException) {
            if (changedFinalUri && !finalUriVerified) {
                // NonCancellable lets the restore write finish even though the coroutine is being
                // cancelled.
                withContext(NonCancellable) { rollbackSuffix(uri, rollback, true) }
            }
            cleanup(rollback, edit, verify, coverTemp)
            throw e
        } catch (e: TagWriteException) {
            return failAndRollback(uri, rollback, changedFinalUri && !finalUriVerified, e.reason, rollback, edit, verify, coverTemp)
        } catch (e: Exception) {
            // A CoverCacheException carries COVER_CACHE_FAILED as its message, so that becomes the
            // reason here.
            val reason = e.message ?: GENERIC_FAILURE
            return failAndRollback(uri, rollback, changedFinalUri && !finalUriVerified, reason, rollback, edit, verify, coverTemp)
        }

        return try {
            // Reached only after the file is verified, so DB_FAILED means the file already holds
            // the new tags.
            writeDatabase(track, update, artHash)
            TagWriteResult.Success(verifiedTags)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            TagWriteResult.Failure(DB_FAILED, canDbOnly = true)
        }
    }

    /**
     * Joins the reason with the rollback note; when the rollback is not needed or succeeds, the
     * note is "" and the message is the reason alone.
     */
    private suspend fun failAndRollback(
        uri: Uri,
        rollback: File,
        needsRollback: Boolean,
        reason: String,
        vararg temporaryFiles: File,
    ): TagWriteResult {
        val suffix = rollbackSuffix(uri, rollback, needsRollback)
        cleanup(*temporaryFiles)
        return TagWriteResult.Failure("$reason$suffix", canDbOnly = true)
    }

    /**
     * Returns "" when no restore is needed or the restore worked; otherwise it returns a
     * parenthesized note with the error message, appended to the failure reason.
     */
    private suspend fun rollbackSuffix(uri: Uri, rollback: File, needsRollback: Boolean): String {
        if (!needsRollback) return ""
        return try {
            access.writeFrom(uri, rollback)
            ""
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            "（回滚失败：${e.message ?: "未知错误"}）"
        }
    }

    /**
     * Only title and artist are written into the CUE sheet; the other fields reach only the
     * database, and the stored art hash is kept.
     */
    internal suspend fun writeCue(track: TrackEntity, update: TagUpdate): TagWriteResult {
        val cueUri = track.cueFile?.takeIf { it.isNotBlank() }
            ?.let { runCatching { Uri.parse(it) }.getOrNull() }
            ?: return TagWriteResult.Failure(CUE_NOT_FOUND, canDbOnly = true)
        val startMs = track.cueStartMs
            ?: return TagWriteResult.Failure(CUE_MISSING_START, canDbOnly = true)
        // null leaves the entry alone and "" clears it; after normalization a cleared field has a
        // null value, so the clear branch applies.
        val cueEdit = CueTrackEdit(
            title = when {
                update.title != null -> update.title
                TagField.TITLE in update.clearFields -> ""
                else -> null
            },
            artist = when {
                update.artist != null -> update.artist
                TagField.ARTIST in update.clearFields -> ""
                else -> null
            },
        )
        // When neither title nor artist is touched, the CUE file is neither read nor written, and
        // only the database is updated.
        if (cueEdit.title != null || cueEdit.artist != null) {
            if (!access.exists(cueUri)) {
                return TagWriteResult.Failure(CUE_NOT_FOUND, canDbOnly = true)
            }
            val original = try {
                access.readBytes(cueUri) ?: return TagWriteResult.Failure(CUE_NOT_FOUND, canDbOnly = true)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                return TagWriteResult.Failure(CUE_NOT_FOUND, canDbOnly = true)
            }
            // The track entry is located by startMs; null means no entry matched.
            val rewritten = CueTagWriter.rewrite(original, startMs, cueEdit)
                ?: return TagWriteResult.Failure("无法在 CUE 文件中定位该曲目", canDbOnly = true)
            // The rewritten bytes are parsed and checked before anything is written to the
            // document.
            if (!cueEditApplied(rewritten, startMs, cueEdit)) {
                return TagWriteResult.Failure("CUE 校验失败", canDbOnly = true)
            }
            val dir = File(tempRoot, EDIT_DIR)
            if (!ensureDirectory(dir)) return TagWriteResult.Failure("无法创建临时目录", canDbOnly = true)
            val temp = File(dir, "${track.id}-cue.tmp")
            val restore = File(dir, "${track.id}-cue-restore.tmp")
            // If the read-back mismatches or any step throws, the original bytes are restored
            // through the restore file. finally deletes both temporary files on every exit,
            // including the returns.
            try {
                temp.writeBytes(rewritten)
                access.writeFrom(cueUri, temp)
                val readBack = access.readBytes(cueUri) ?: throw TagWriteException("CUE 写入后无法读回")
                if (!cueEditApplied(readBack, startMs, cueEdit)) {
                    val suffix = restoreCue(cueUri, original, restore)
                    return TagWriteResult.Failure("CUE 写入校验失败$suffix", canDbOnly = true)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val suffix = restoreCue(cueUri, original, restore)
                return TagWriteResult.Failure((e.message ?: "CUE 写入失败") + suffix, canDbOnly = true)
            } finally {
                cleanup(temp, restore)
            }
        }

        return try {
            writeDatabase(track, update, track.artHash)
            TagWriteResult.CueSuccess
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            TagWriteResult.Failure(DB_FAILED, canDbOnly = true)
        }
    }

    /**
     * Parses with offset 0 and finds the track by the same startMs. The expected value is trimmed
     * and "" turns into null, so a cleared field must parse back as null.
     */
    private fun cueEditApplied(bytes: ByteArray, startMs: Long, edit: CueTrackEdit): Boolean {
        val parsed = CueParser.parse(bytes, 0L) as? CueParseResult.Success ?: return false
        val track = parsed.tracks.firstOrNull { it.startMs == startMs } ?: return false
        edit.title?.let { expected ->
            val normalized = expected.trim().takeIf { it.isNotEmpty() }
            if (track.title != normalized) return false
        }
        edit.artist?.let { expected ->
            val normalized = expected.trim().takeIf { it.isNotEmpty() }
            if (track.performer != normalized) return false
        }
        return true
    }

    /**
     * Writes the original bytes to a local file, then over the CUE document; it reports errors the
     * same way as rollbackSuffix.
     */
    private suspend fun restoreCue(cueUri: Uri, original: ByteArray, restore: File): String = try {
        restore.writeBytes(original)
        access.writeFrom(cueUri, restore)
        ""
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        "（回滚失败：${e.message ?: "未知错误"}）"
    }

    /**
     * Without new cover bytes, removeCover gives null and otherwise the current hash is kept. New
     * bytes are stored in coverCache and its returned key is used; errors are wrapped in
     * CoverCacheException.
     */
    internal suspend fun artHashFor(track: TrackEntity, update: TagUpdate): String? {
        val cover = update.coverJpeg ?: return if (update.removeCover) null else track.artHash
        return try {
            coverCache.put(cover)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw CoverCacheException(e)
        }
    }

    /**
     * Every column is written each time, including unchanged ones, as computed by dbTagValues.
     */
    internal suspend fun writeDatabase(track: TrackEntity, update: TagUpdate, artHash: String?) {
        val dbValues = dbTagValues(track, update)
        trackDao.updateTags(
            id = track.id,
            title = dbValues.title,
            artist = dbValues.artist,
            album = dbValues.album,
            albumArtist = dbValues.albumArtist,
            trackNo = dbValues.trackNo,
            discNo = dbValues.discNo,
            year = dbValues.year,
            genre = dbValues.genre,
            artHash = artHash,
        )
    }

    private fun cleanup(vararg files: File) {
        // A failed delete is ignored, so cleanup never throws.
        files.forEach { it.runCatching { delete() } }
    }

    /**
     * The second isDirectory check covers mkdirs returning false because the directory appeared in
     * the meantime.
     */
    private fun ensureDirectory(directory: File): Boolean =
        directory.isDirectory || directory.mkdirs() || directory.isDirectory

    private fun tempExtension(format: String?): String {
        val safe = format.orEmpty().trim().lowercase(Locale.ROOT).filter(Char::isLetterOrDigit)
        return safe.ifEmpty { "bin" }
    }

    /**
     * Its reason becomes the failure message exactly as given.
     */
    private class TagWriteException(val reason: String) : Exception(reason)

    private class CoverCacheException(cause: Throwable) : Exception(COVER_CACHE_FAILED, cause)

    /**
     * User-visible failure messages, plus the names of the subfolders under tempRoot.
     */
    private companion object {
        const val NOT_FOUND = "找不到文件"
        const val DB_FAILED = "标签已写入文件，但播放器数据库更新失败"
        const val CUE_NOT_FOUND = "找不到 CUE 文件"
        const val CUE_MISSING_START = "CUE 曲目缺少起始时间"
        const val COVER_CACHE_FAILED = "封面缓存写入失败"
        const val GENERIC_FAILURE = "标签写入失败"
        const val EDIT_DIR = "edit"
        const val ROLLBACK_DIR = "rollback"
    }
}
