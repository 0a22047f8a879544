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

class TagEditor(
    private val access: DocumentAccess,
    private val bridge: TagBridge,
    private val coverCache: CoverCache,
    private val trackDao: TrackDao,
    private val tempRoot: File,
) {
    suspend fun write(track: TrackEntity, update: TagUpdate): TagWriteResult {
        val normalized = normalizeUpdate(update)
        return withContext(Dispatchers.IO) {
            // A track counts as a CUE track if either CUE field is set. writeCue then fails unless
            // both the CUE file and the start time are present.
            if (track.cueFile != null || track.cueStartMs != null) {
                writeCue(track, normalized)
            } else {
                writeFile(track, normalized)
            }
        }
    }

    /**
     * Cancellation is rethrown. Any other failure becomes false instead of being thrown.
     */
    suspend fun writeDbOnly(track: TrackEntity, update: TagUpdate): Boolean = withContext(Dispatchers.IO) {
        try {
            writeDatabase(track, update, track.artHash)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            false
        }
    }

    suspend fun writeBatch(
        tracks: List<TrackEntity>,
        update: TagUpdate,
        autoNumber: Boolean,
    ): BatchResult {
        val succeeded = mutableListOf<Long>()
        val failed = mutableListOf<Pair<Long, String>>()
        tracks.forEachIndexed { index, track ->
            val item = batchUpdateFor(update, index, autoNumber)
            // Results other than Success, CueSuccess or Failure are counted neither as succeeded
            // nor as failed.
            when (val result = write(track, item)) {
                is TagWriteResult.Success,
                TagWriteResult.CueSuccess -> succeeded.add(track.id)
                is TagWriteResult.Failure -> failed.add(track.id to result.reason)
                else -> Unit
            }
        }
        return BatchResult(succeeded.size, failed)
    }

    private suspend fun writeFile(track: TrackEntity, update: TagUpdate): TagWriteResult {
        val uri = Uri.parse(track.uri)
        if (!access.exists(uri)) {
            return TagWriteResult.Failure(NOT_FOUND, rescanRecommended = true)
        }

        // With no tag changes the file is left untouched. The database is still written, and the
        // existing art hash is kept.
        if (!update.hasChanges) {
            return try {
                writeDatabase(track, update, track.artHash)
                TagWriteResult.Success(currentTagData(track))
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                TagWriteResult.Failure(DB_FAILED, rescanRecommended = true)
            }
        }

        val editRoot = File(tempRoot, EDIT_DIR)
        val rollbackRoot = File(tempRoot, ROLLBACK_DIR)
        if (!ensureDirectory(editRoot) || !ensureDirectory(rollbackRoot)) {
            return TagWriteResult.Failure("无法创建临时目录", rescanRecommended = true)
        }
        val extension = tempExtension(track.format)
        // Temporary files are keyed by track id, so two writes for the same track would share
        // these files.
        val rollback = File(rollbackRoot, "${track.id}.bin")
        val edit = File(editRoot, "${track.id}.$extension")
        val verify = File(editRoot, "${track.id}-verify.$extension")
        val coverTemp = File(editRoot, "${track.id}-cover.jpg")
        var changedFinalUri = false
        var finalUriVerified = false
        var artHash: String? = null
        lateinit var verifiedTags: TagData

        try {
            // The untouched original is saved before any edit. The edit file starts as a copy of
            // it, so tags are written locally before the real document is touched.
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
            val tagged = bridge.readTags(edit.path) ?: throw TagWriteException("标签写入后无法读回")
            if (!tagDataMatches(tagged, update)) throw TagWriteException("标签校验失败")

            // This is set before writeFrom, so a failure partway through the write still restores
            // the original.
            changedFinalUri = true
            access.writeFrom(uri, edit)
            // The document is copied back and read again, so verification checks what was actually
            // stored rather than the local edit.
            access.copyTo(uri, verify)
            val readBack = bridge.readTags(verify.path) ?: throw TagWriteException("写入后无法读回")
            if (!tagDataMatches(readBack, update)) throw TagWriteException("写入校验失败")
            verifiedTags = readBack
            cleanup(rollback, edit, verify, coverTemp)
            // From here on the document is never restored. If caching the cover fails below,
            // failure is reported and the new tags stay in the file.
            finalUriVerified = true
            artHash = artHashFor(track, update)
        } catch (e: CancellationException) {
            if (changedFinalUri && !finalUriVerified) {
                // NonCancellable lets the restore finish even though the coroutine is already
                // cancelled.
                withContext(NonCancellable) { rollbackSuffix(uri, rollback, true) }
            }
            cleanup(rollback, edit, verify, coverTemp)
            throw e
        } catch (e: TagWriteException) {
            // The rollback file is passed twice: once as the restore source and once in the list
            // of files deleted afterwards.
            return failAndRollback(uri, rollback, changedFinalUri && !finalUriVerified, e.reason, rollback, edit, verify, coverTemp)
        } catch (e: Exception) {
            val reason = e.message ?: GENERIC_FAILURE
            return failAndRollback(uri, rollback, changedFinalUri && !finalUriVerified, reason, rollback, edit, verify, coverTemp)
        }

        return try {
            writeDatabase(track, update, artHash)
            TagWriteResult.Success(verifiedTags)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            TagWriteResult.Failure(DB_FAILED, rescanRecommended = true)
        }
    }

    private suspend fun failAndRollback(
        uri: Uri,
        rollback: File,
        needsRollback: Boolean,
        reason: String,
        vararg temporaryFiles: File,
    ): TagWriteResult {
        val suffix = rollbackSuffix(uri, rollback, needsRollback)
        cleanup(*temporaryFiles)
        return TagWriteResult.Failure("$reason$suffix", rescanRecommended = true)
    }

    /**
     * Returns an empty string when no restore was needed or the restore worked. Otherwise it
     * returns a suffix appended to the failure reason.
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

    private suspend fun writeCue(track: TrackEntity, update: TagUpdate): TagWriteResult {
        val cueUri = track.cueFile?.takeIf { it.isNotBlank() }
            ?.let { runCatching { Uri.parse(it) }.getOrNull() }
            ?: return TagWriteResult.Failure(CUE_NOT_FOUND, rescanRecommended = true)
        val startMs = track.cueStartMs
            ?: return TagWriteResult.Failure(CUE_MISSING_START, rescanRecommended = true)
        // Null leaves the field untouched and an empty string clears it. An explicit value wins
        // over a clear request.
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
        // If neither title nor artist changes, the CUE file is not touched and only the database
        // is updated.
        if (cueEdit.title != null || cueEdit.artist != null) {
            if (!access.exists(cueUri)) {
                return TagWriteResult.Failure(CUE_NOT_FOUND, rescanRecommended = true)
            }
            val original = try {
                access.readBytes(cueUri)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                return TagWriteResult.Failure(CUE_NOT_FOUND, rescanRecommended = true)
            }
            val rewritten = CueTagWriter.rewrite(original, startMs, cueEdit)
                ?: return TagWriteResult.Failure("无法在 CUE 文件中定位该曲目", rescanRecommended = true)
            // The rewrite is checked in memory first, so a rewrite that fails the check is never
            // written to the CUE file.
            if (!cueEditApplied(rewritten, startMs, cueEdit)) {
                return TagWriteResult.Failure("CUE 校验失败", rescanRecommended = true)
            }
            val dir = File(tempRoot, EDIT_DIR)
            if (!ensureDirectory(dir)) return TagWriteResult.Failure("无法创建临时目录", rescanRecommended = true)
            val temp = File(dir, "${track.id}-cue.tmp")
            val restore = File(dir, "${track.id}-cue-restore.tmp")
            try {
                temp.writeBytes(rewritten)
                access.writeFrom(cueUri, temp)
                // The CUE file is re-read from the document to confirm what the provider stored.
                val readBack = access.readBytes(cueUri)
                if (!cueEditApplied(readBack, startMs, cueEdit)) {
                    val suffix = restoreCue(cueUri, original, restore)
                    return TagWriteResult.Failure("CUE 写入校验失败$suffix", rescanRecommended = true)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                val suffix = restoreCue(cueUri, original, restore)
                return TagWriteResult.Failure((e.message ?: "CUE 写入失败") + suffix, rescanRecommended = true)
            } finally {
                // Runs on every path, including the early returns above.
                cleanup(temp, restore)
            }
        }

        return try {
            writeDatabase(track, update, track.artHash)
            TagWriteResult.CueSuccess
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            TagWriteResult.Failure(DB_FAILED, rescanRecommended = true)
        }
    }

    private fun cueEditApplied(bytes: ByteArray, startMs: Long, edit: CueTrackEdit): Boolean {
        // The track is matched by its start time, so the start time is what identifies a track
        // within the sheet.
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

    private suspend fun restoreCue(cueUri: Uri, original: ByteArray, restore: File): String = try {
        restore.writeBytes(original)
        access.writeFrom(cueUri, restore)
        ""
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        "（回滚失败：${e.message ?: "未知错误"}）"
    }

    private suspend fun artHashFor(track: TrackEntity, update: TagUpdate): String? {
        // Without new cover bytes, removeCover gives null. Otherwise the existing hash is kept.
        val cover = update.coverJpeg ?: return if (update.removeCover) null else track.artHash
        return try {
            coverCache.put(cover)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The wrapper's message is COVER_CACHE_FAILED, and writeFile uses that message as the
            // failure reason.
            throw CoverCacheException(e)
        }
    }

    private suspend fun writeDatabase(track: TrackEntity, update: TagUpdate, artHash: String?) {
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
        files.forEach { it.runCatching { delete() } }
    }

    /**
     * The final isDirectory check covers the case where mkdirs returns false because the directory
     * appeared in the meantime.
     */
    private fun ensureDirectory(directory: File): Boolean =
        directory.isDirectory || directory.mkdirs() || directory.isDirectory

    private fun tempExtension(format: String?): String {
        // Only letters and digits are kept. For example, " FLAC" becomes "flac", "m4a/x" becomes
        // "m4ax", and null or blank becomes "bin".
        val safe = format.orEmpty().trim().lowercase(Locale.ROOT).filter(Char::isLetterOrDigit)
        return safe.ifEmpty { "bin" }
    }

    private class TagWriteException(val reason: String) : Exception(reason)

    private class CoverCacheException(cause: Throwable) : Exception(COVER_CACHE_FAILED, cause)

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
