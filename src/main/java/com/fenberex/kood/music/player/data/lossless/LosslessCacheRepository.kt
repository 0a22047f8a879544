/*
 * Keeps a disk cache of converted copies of ALAC tracks, keyed by a policy key built from the
 * track's relative path, size and modification time. Callers use cachedFile for a lookup that
 * never converts, ensure to start a conversion and return at once, or awaitReady to suspend until
 * a result; enqueueAll awaits each stale lossless track in turn. startConversion merges concurrent
 * requests for the same track and key into one Deferred, and every conversion body and clear run
 * under conversionMutex, so they execute one at a time. Running jobs are published through a
 * StateFlow, and failure reasons stay in memory until a later success or clear removes them.
 */
package com.fenberex.kood.music.player.data.lossless

import android.net.Uri
import com.fenberex.kood.music.player.data.db.TrackDao
import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.data.documents.DocumentAccess
import com.fenberex.kood.music.player.data.settings.SettingsRepository
import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class LosslessCacheRepository(
    private val converter: LosslessSourceConverter,
    private val access: DocumentAccess,
    private val trackDao: TrackDao,
    private val settings: SettingsRepository,
    private val isCharging: () -> Boolean = { true },
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    // Serializes convertTrack and clear, so the cache directories are never deleted while a copy,
    // conversion or move is under way.
    private val conversionMutex = Mutex()

    // Guarded by inFlightLock; a second request for the same track and policy key awaits the
    // stored Deferred instead of converting again.
    private val inFlight = HashMap<ConversionId, Deferred<LosslessState>>()

    private val inFlightTokens = HashMap<ConversionId, Any>()

    private val inFlightLock = Any()

    // Also guarded by inFlightLock; awaitReady consults it when the row has no lastError, so a
    // failed track is not retried unless retryFailed is set.
    private val failedReasons = HashMap<Long, String>()

    private val jobsLock = Any()

    // Insertion order keeps the published queue in start order; putting an id that is already
    // present keeps its original position.
    private val jobs = LinkedHashMap<Long, LosslessJob>()

    private val _queue = MutableStateFlow<List<LosslessJob>>(emptyList())

    fun observeQueue(): StateFlow<List<LosslessJob>> = _queue.asStateFlow()

    fun losslessFormatOf(track: TrackEntity): LosslessFormat? =
        losslessFormatFor(track.format)

    // Does file checks on the caller's thread and never touches the database. A stale cache
    // returns null and removes the recorded file; a fresh cache whose recorded path differs
    // removes the old recorded file.
    fun cachedFile(track: TrackEntity): File? {
        val format = losslessFormatOf(track) ?: return null
        val key = policyKey(track)
        val file = converter.cacheFile(key, format)
        val recorded = track.cachePath?.let(::File)
        if (!LosslessCachePolicy.isFresh(file, key)) {
            deletePreviousCache(recorded, replacement = null)
            return null
        }
        if (recorded != null && recorded.absolutePath != file.absolutePath) {
            deletePreviousCache(recorded, replacement = file)
        }
        return file
    }

    // Non-blocking and ignores recorded failures, so a previously failed track is converted again
    // here; only a non-ALAC format yields Failed.
    fun ensure(track: TrackEntity): LosslessState {
        val format = losslessFormatOf(track)
            ?: return LosslessState.Failed(NOT_LOSSLESS_REASON)
        val key = policyKey(track)
        val file = converter.cacheFile(key, format)
        if (LosslessCachePolicy.isFresh(file, key)) return LosslessState.Ready(file)
        startConversion(track, format, key)
        return LosslessState.Converting
    }

    // Returns Ready when the cache is fresh. Otherwise, unless retryFailed is true, a recorded
    // error short-circuits: the row's lastError wins, then the in-memory reason, e.g. "无损转换失败：..."
    // is returned as Failed without converting.
    suspend fun awaitReady(
        track: TrackEntity,
        retryFailed: Boolean = false,
    ): LosslessState {
        val format = losslessFormatOf(track)
            ?: return LosslessState.Failed(NOT_LOSSLESS_REASON)
        val key = policyKey(track)
        val file = converter.cacheFile(key, format)
        val fresh = withContext(Dispatchers.IO) {
            LosslessCachePolicy.isFresh(file, key)
        }
        if (fresh) return LosslessState.Ready(file)

        if (!retryFailed) {
            val current = track.lastError
                ?: synchronized(inFlightLock) { failedReasons[track.id] }
            if (current != null) return LosslessState.Failed(current)
        }

        return startConversion(track, format, key).await()
    }

    // If the setting cannot be read, charging-only mode is treated as off. Conversions run one
    // after another because each awaitReady is awaited.
    suspend fun enqueueAll() {
        val onlyWhileCharging = runCatching {
            settings.chargingOnlyLosslessConversion.first()
        }.getOrDefault(false)
        if (onlyWhileCharging && !isCharging()) return

        val pending = runCatching {
            trackDao.getLossless(LOSSLESS_FORMATS)
        }.getOrDefault(emptyList())

        for (track in pending) {
            // Missing tracks and tracks with a stored error are never queued here; clearing the
            // error is left to other code.
            if (track.isMissing || track.lastError != null) continue

            val format = losslessFormatOf(track) ?: continue
            val key = policyKey(track)
            val fresh = LosslessCachePolicy.isFresh(converter.cacheFile(key, format), key)
            if (!fresh) {
                // Charging is checked again before each conversion, so unplugging stops the loop
                // between tracks but not during a conversion.
                if (onlyWhileCharging && !isCharging()) return
                awaitReady(track)
            }
        }
    }

    // A directory that does not exist counts as zero bytes.
    suspend fun cacheSizeBytes(): Long = withContext(Dispatchers.IO) {
        directorySize(cacheRoot) + directorySize(sourceTempDir)
    }

    // Waits for any running conversion to finish before deleting, then drops every recorded cache
    // path and in-memory failure. In-flight entries are left as they are.
    suspend fun clear() {
        withContext(Dispatchers.IO) {
            conversionMutex.withLock {
                cacheRoot.deleteRecursively()
                sourceTempDir.deleteRecursively()
                trackDao.clearAllCachePaths()
                synchronized(inFlightLock) { failedReasons.clear() }
            }
        }
    }

    private fun policyKey(track: TrackEntity): String =
        LosslessCachePolicy.key(track.relPath, track.sizeBytes, track.modifiedAt)

    private fun startConversion(
        track: TrackEntity,
        format: LosslessFormat,
        key: String,
    ): Deferred<LosslessState> {
        // Because the key is part of the identity, a track whose size or modification time changed
        // starts a separate conversion instead of joining the stale one.
        val conversionId = ConversionId(track.id, key)
        return synchronized(inFlightLock) {
            inFlight[conversionId]?.let { return@synchronized it }
            val token = Any()
            // Lazy start means the body can only run after the Deferred and its token are stored
            // under the lock.
            scope.async(start = CoroutineStart.LAZY) {
                putJob(track)
                try {
                    convertTrack(track, format, key)
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Throwable) {
                    val reason = shortReason(error)
                    synchronized(inFlightLock) { failedReasons[track.id] = reason }
                    LosslessState.Failed(reason)
                } finally {
                    removeJob(track.id)
                    // Only the conversion that registered this token may drop the entry.
                    synchronized(inFlightLock) {
                        if (inFlightTokens[conversionId] === token) {
                            inFlight.remove(conversionId)
                            inFlightTokens.remove(conversionId)
                        }
                    }
                }
            }.also {
                inFlight[conversionId] = it
                inFlightTokens[conversionId] = token
                it.start()
            }
        }
    }

    private data class ConversionId(val trackId: Long, val policyKey: String)

    // Rechecks freshness under the mutex, because a conversion queued earlier may already have
    // produced the target; in that case only the path is recorded. Otherwise it copies the
    // document to a temporary source file, converts it, checks that the output is non-empty, moves
    // it into place and checks it against the policy again. The temporary source is removed in
    // every outcome.
    private suspend fun convertTrack(
        track: TrackEntity,
        format: LosslessFormat,
        key: String,
    ): LosslessState = conversionMutex.withLock {
        val target = converter.cacheFile(key, format)
        track.cachePath?.let { deletePreviousCache(File(it), replacement = target) }
        if (LosslessCachePolicy.isFresh(target, key)) {
            trackDao.updateCacheReady(track.id, target.absolutePath)
        } else {
            // A random name means a file left behind by an interrupted run is never picked up as
            // the source.
            val source = File(
                sourceTempDir,
                "src-${UUID.randomUUID()}.${format.name.lowercase()}",
            )
            try {
                source.parentFile?.mkdirs()
                access.copyTo(Uri.parse(track.uri), source)
                val output = converter.convert(source, format)
                if (!output.isFile || output.length() == 0L) {
                    output.delete()
                    throw IOException("转换未产生有效输出")
                }
                // The converter may write straight to the target; a move is needed only when it
                // wrote somewhere else.
                if (output.absolutePath != target.absolutePath) {
                    target.parentFile?.mkdirs()
                    try {
                        moveAtomically(output, target)
                    } catch (error: Exception) {
                        output.delete()
                        throw error
                    }
                }
                if (!LosslessCachePolicy.isFresh(target, key)) {
                    throw IOException("转换输出无效")
                }
                trackDao.updateCacheReady(track.id, target.absolutePath)
            } finally {
                source.delete()
            }
        }
        /**
         * Only the in-memory failure is cleared here; this method does not touch the row's
         * lastError itself.
         */
        clearFailure(track.id)
        LosslessState.Ready(target)
    }

    @Throws(IOException::class)
    private fun moveAtomically(source: File, target: File) {
        try {
            Files.move(
                source.toPath(),
                target.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(
                source.toPath(),
                target.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
            )
        }
    }

    private fun putJob(track: TrackEntity) {
        synchronized(jobsLock) {
            // Every job is published as Converting; a finished job is removed rather than updated.
            jobs[track.id] = LosslessJob(track.id, track.title, LosslessState.Converting)
            _queue.value = jobs.values.toList()
        }
    }

    private fun removeJob(trackId: Long) {
        synchronized(jobsLock) {
            // The flow is republished only when an entry was actually removed.
            if (jobs.remove(trackId) != null) _queue.value = jobs.values.toList()
        }
    }

    private fun clearFailure(trackId: Long) {
        synchronized(inFlightLock) { failedReasons.remove(trackId) }
    }

    // Derived from the converter's path for a probe key: for a probe at a/b/c/file the root is
    // a/b, falling back to the parent directory or the file itself when there are fewer levels.
    private val cacheRoot: File by lazy {
        val probe = converter.cacheFile(CACHE_ROOT_PROBE_KEY, LosslessFormat.ALAC)
        probe.parentFile?.parentFile ?: probe.parentFile ?: probe
    }

    // Evaluated on each access as a sibling directory of cacheRoot, so it is removed together with
    // the cache by clear.
    private val sourceTempDir: File
        get() = File(cacheRoot.parentFile ?: cacheRoot, "lossless-src")

    private fun directorySize(directory: File): Long {
        if (!directory.isDirectory) return 0L
        return directory.walkTopDown()
            .filter { it.isFile }
            .sumOf { it.length() }
    }

    // Deletes only regular files whose canonical path lies inside cacheRoot; the appended
    // separator stops a sibling such as "<root>-old/x" from matching. If canonicalization fails,
    // the file is treated as not owned and kept.
    private fun deletePreviousCache(previous: File?, replacement: File?) {
        if (previous == null) return
        if (replacement != null && previous.absolutePath == replacement.absolutePath) return
        val root = cacheRoot
        val ownedByCache = runCatching {
            previous.canonicalPath.startsWith(root.canonicalPath + File.separator)
        }.getOrDefault(false)
        if (ownedByCache && previous.isFile) {
            previous.delete()
        }
    }

    // Newlines become spaces, then the text is trimmed and cut to 120 characters. A null or blank
    // message yields the bare base reason.
    private fun shortReason(error: Throwable): String {
        val detail = error.message
            ?.replace('\n', ' ')
            ?.trim()
            ?.take(MAX_REASON_LENGTH)
            ?.takeIf { it.isNotEmpty() }
        return if (detail == null) CONVERSION_FAILED_REASON else "$CONVERSION_FAILED_REASON：$detail"
    }

    private companion object {
        const val CACHE_ROOT_PROBE_KEY = "lossless-cache-root"
        const val NOT_LOSSLESS_REASON = "不是 ALAC 格式"
        const val CONVERSION_FAILED_REASON = "无损转换失败"
        const val MAX_REASON_LENGTH = 120
        /**
         * Passed to the DAO to select candidate rows for enqueueAll.
         */
        val LOSSLESS_FORMATS = listOf("alac")
    }
}

/**
 * Matching ignores case and surrounding whitespace, so " ALAC " maps to ALAC; null or any other
 * value maps to null.
 */
fun losslessFormatFor(format: String?): LosslessFormat? =
    when (format?.trim()?.lowercase()) {
        "alac" -> LosslessFormat.ALAC
        else -> null
    }

/** 触发转换前的轻量前置判断：支持格式且有正时长。 */
fun TrackEntity.isLosslessConvertible(): Boolean =
    durationMs > 0L && losslessFormatFor(format) != null

/** 同一判断的函数调用写法：`isLosslessConvertible(track)`。 */
@JvmName("isLosslessConvertibleTrack")
fun isLosslessConvertible(track: TrackEntity): Boolean = track.isLosslessConvertible()
