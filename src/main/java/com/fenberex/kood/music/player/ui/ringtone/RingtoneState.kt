/*
 * Holds the ringtone editor's state for one track, all as Compose state with private setters.
 * load() reads the track row, picks a default selection, copies or locates a local source file and
 * renders a waveform for it. The selection and fade setters clamp their input and invalidate any
 * earlier export. togglePreview loops the selection in a private ExoPlayer, and export() hands the
 * absolute selection to the exporter. setAsRingtone applies the result, and may go through the
 * write-settings screen that onResumed finishes. dispose must come last: it releases the player
 * and deletes the cache files.
 */
package com.fenberex.kood.music.player.ui.ringtone

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.fenberex.kood.music.player.AppContainer
import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.data.lossless.FfmpegKitRunner
import com.fenberex.kood.music.player.data.lossless.isLosslessConvertible
import com.fenberex.kood.music.player.playback.ringtone.RingtoneCommand
import com.fenberex.kood.music.player.playback.ringtone.RingtoneExporter
import com.fenberex.kood.music.player.playback.ringtone.RingtoneResult
import com.fenberex.kood.music.player.playback.ringtone.WaveformGenerator
import java.io.File
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * State of the ringtone editor: the preview player, the FFmpeg runner, the waveform
 * and export files, and their cleanup.
 */
internal class RingtoneState(
    private val context: Context,
    private val container: AppContainer,
    private val scope: CoroutineScope,
) {
    /**
     * One runner is shared by the exporter and the waveform generator.
     */
    private val runner = FfmpegKitRunner()
    private val exporter = RingtoneExporter(context, runner)
    /**
     * Cache subdirectory used for the waveform output and for working copies made by
     * resolveSource.
     */
    private val waveformDir = File(context.cacheDir, "ringtone")
    private val waveformGenerator = WaveformGenerator(runner, waveformDir)

    /**
     * Passing true lets ExoPlayer manage audio focus, and becoming-noisy handling pauses the
     * preview when output is unplugged. REPEAT_MODE_ONE loops the clipped item until stopPreview.
     */
    private val previewPlayer: ExoPlayer =
        ExoPlayer.Builder(context.applicationContext)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true,
            )
            .setHandleAudioBecomingNoisy(true)
            .build()
            .apply { repeatMode = Player.REPEAT_MODE_ONE }

    /**
     * Set once load has passed its checks or failed them, before the source and waveform are
     * ready; load does nothing when it is already true.
     */
    var loaded by mutableStateOf(false)
        private set

    var track: TrackEntity? by mutableStateOf(null)
        private set

    /** The source audio for preview and export — the resolved local audio when available. */
    var sourceFile: File? by mutableStateOf(null)
        private set

    var waveformFile: File? by mutableStateOf(null)
        private set
    var waveformFailed by mutableStateOf(false)
        private set

    /**
     * Both bounds are relative to the clip, in 0..clipDurationMs; absoluteSelection maps them to
     * source time.
     */
    var startMs by mutableStateOf(0L)
        private set
    var endMs by mutableStateOf(0L)
        private set

    var fadeInMs by mutableStateOf(0)
        private set
    var fadeOutMs by mutableStateOf(0)
        private set

    var isPreviewing by mutableStateOf(false)
        private set
    var isExporting by mutableStateOf(false)
        private set

    /**
     * Set by a successful export and cleared by any edit; setAsRingtone and onResumed act only
     * while it is non-null.
     */
    private var exportedFile: File? = null

    var canSetRingtone by mutableStateOf(false)
        private set

    var status: String? by mutableStateOf(null)
        private set
    var error: String? by mutableStateOf(null)
        private set

    /** True between launching the write-settings screen and the user returning. */
    private var pendingWriteSettings by mutableStateOf(false)

    /** Every export in this session; all are removed on dispose. */
    private val exportedFiles = mutableListOf<File>()

    /** Working copy extracted from a SAF source — deleted on dispose. */
    private var temporarySource: File? = null

    // --- Derived values ---

    val clipDurationMs: Long get() = track?.durationMs?.coerceAtLeast(0L) ?: 0L

    // --- Loading ---

    fun load(trackId: Long) {
        if (loaded) return
        scope.launch {
            // A database failure is handled like a missing row.
            val row = try {
                container.database.trackDao().getById(trackId)
            } catch (_: Throwable) {
                null
            }
            // A track that is not playable is still accepted when it is lossless-convertible,
            // because resolveSource can use its cached derivative.
            if (row == null || row.isMissing || (!row.isPlayable && !row.isLosslessConvertible())) {
                error = "歌曲不存在或无法播放"
                loaded = true
                return@launch
            }
            track = row
            if (clipDurationMs <= 0L) {
                error = "无法读取歌曲时长"
                loaded = true
                return@launch
            }
            // Default selection: the first 30 s.
            startMs = 0L
            // With the 30 s default, a 12 s track gets endMs 12000 and a 3-minute track gets
            // 30000.
            endMs = minOf(DEFAULT_SELECTION_MS, clipDurationMs)
            // The editor opens before the source is resolved; until sourceFile is set, preview and
            // export report that the audio is not ready.
            loaded = true

            try {
                val source = resolveSource(row)
                sourceFile = source
                // Non-CUE tracks get (null, null), so the generator receives no bounds. A CUE
                // entry without a start returns here with no waveform and no failure flag.
                val (absStart, absEnd) = absoluteClipRange() ?: return@launch
                try {
                    waveformFile = waveformGenerator.generate(
                        input = source, startMs = absStart, endMs = absEnd,
                        width = WaveformGenerator.DEFAULT_WIDTH, height = WaveformGenerator.DEFAULT_HEIGHT,
                    )
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that cancelling the scope ends the coroutine
                    // instead of marking the waveform as failed.
                    throw e
                } catch (_: Exception) {
                    // A failed waveform only sets the flag; the editor stays usable.
                    waveformFailed = true
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // Reached when the source cannot be resolved or copied.
                error = "无法读取音频文件"
            }
        }
    }

    /** The clip's absolute window, or null when a CUE entry lacks its required bound. */
    private fun absoluteClipRange(): Pair<Long?, Long?>? {
        val row = track ?: return null
        if (row.sourceType != TrackEntity.SOURCE_CUE_VIRTUAL) return Pair(null, null)
        val offset = row.cueStartMs ?: return null
        // Example: cueStartMs 60000, no cueEndMs and a duration of 90000 give (60000, 150000).
        return Pair(offset, row.cueEndMs ?: (offset + clipDurationMs))
    }

    /**
     * Lossless sources use their cached playable derivative; anything else is copied
     * from its SAF document into the cache directory.
     */
    private suspend fun resolveSource(row: TrackEntity): File {
        // The cached derivative is used only if it exists as a regular file; otherwise the SAF
        // document is copied.
        container.losslessCache.cachedFile(row)?.let { cached ->
            if (cached.isFile) return cached
        }
        // A sanitised extension: the working copy's name never carries arbitrary track metadata.
        val extension = row.relPath.substringAfterLast('.', "")
            .lowercase(Locale.US).filter { it.isLetterOrDigit() }.take(8).ifEmpty { "bin" }
        // The nanoTime suffix gives each copy a distinct name within the directory.
        val target = File(waveformDir, "source-${System.nanoTime()}.$extension")
        try {
            container.safDocumentAccess.copyTo(Uri.parse(row.uri), target)
        } catch (error: Exception) {
            // A partial copy is removed before rethrowing, and temporarySource keeps its old
            // value.
            target.delete()
            throw error
        }
        // Only the latest working copy is tracked for deletion in dispose.
        temporarySource = target
        return target
    }

    /** The selection clamped to the clip (and to the CUE bound), in absolute source time. */
    private fun absoluteSelection(): LongRange? {
        val row = track ?: return null
        return if (row.sourceType == TrackEntity.SOURCE_CUE_VIRTUAL) {
            // Without its start the CUE clip cannot be located.
            val offset = row.cueStartMs ?: return null
            val end = row.cueEndMs ?: (offset + clipDurationMs)
            RingtoneCommand.clampToCue(startMs, endMs, offset, end, end)
        } else {
            // For a plain track, the absolute and relative times are equal and the bounds are
            // 0..clipDurationMs.
            RingtoneCommand.clampToCue(startMs, endMs, 0L, clipDurationMs, clipDurationMs)
        }
    }

    // --- Selection editing ---

    fun setStart(relativeMs: Long) {
        // Preview stops because the clip that is playing would no longer match the selection.
        stopPreview()
        // Example: with endMs 30000 and a 5000 minimum, the start is capped at 25000. The cap
        // never drops below 0.
        startMs = relativeMs.coerceIn(0L, (endMs - minimumLength()).coerceAtLeast(0L))
        invalidateExport()
    }

    fun setEnd(relativeMs: Long) {
        stopPreview()
        val duration = clipDurationMs
        // Example: with startMs 10000 on a 12000 clip, the lower bound is min(15000, 12000) =
        // 12000, so the end is forced to 12000.
        endMs = relativeMs.coerceIn((startMs + minimumLength()).coerceAtMost(duration), duration)
        invalidateExport()
    }

    fun setFadeIn(ms: Int) {
        // Fades do not stop the preview, because the preview plays the clip without fades.
        fadeInMs = ms.coerceIn(0, RingtoneCommand.MAX_FADE_MS)
        invalidateExport()
    }

    fun setFadeOut(ms: Int) {
        fadeOutMs = ms.coerceIn(0, RingtoneCommand.MAX_FADE_MS)
        invalidateExport()
    }

    /** Shortest allowed selection: 5 s, or the whole clip when it is shorter. */
    private fun minimumLength(): Long = minOf(RingtoneCommand.MIN_SELECTION_MS, clipDurationMs.coerceAtLeast(0L))

    /** Any change restores the export-first flow. */
    private fun invalidateExport() {
        exportedFile = null
        canSetRingtone = false
        // Clearing status drops a stale export or ringtone message.
        status = null
    }

    // --- Preview ---

    fun togglePreview() {
        if (isPreviewing) {
            stopPreview()
            return
        }
        val source = sourceFile
        val range = absoluteSelection()
        // This also covers a source that is still being resolved and a CUE entry that has no
        // start.
        if (source == null || range == null) {
            error = "音频尚未准备好，请稍候"
            return
        }
        scope.launch {
            // Pause the main playback before the preview starts.
            container.playbackConnection.pause()
            // The clipping window uses range.first as its start and range.last as its end, in
            // absolute source time.
            previewPlayer.setMediaItem(
                MediaItem.Builder()
                    .setUri(Uri.fromFile(source))
                    .setClippingConfiguration(
                        MediaItem.ClippingConfiguration.Builder()
                            .setStartPositionMs(range.first)
                            .setEndPositionMs(range.last)
                            .build(),
                    )
                    .build(),
            )
            previewPlayer.prepare()
            previewPlayer.play()
            // The flag is set only once playback is started inside the coroutine.
            isPreviewing = true
        }
    }

    fun stopPreview() {
        if (!isPreviewing) return
        previewPlayer.pause()
        previewPlayer.clearMediaItems()
        isPreviewing = false
    }

    // --- Export ---

    fun export() {
        // Taps are ignored while an export is running.
        if (isExporting) return
        val source = sourceFile
        val row = track
        val range = absoluteSelection()
        if (source == null || row == null || range == null) {
            error = "音频尚未准备好，请稍候"
            return
        }
        // Selection rules are checked on the absolute range before any work starts; a message
        // means rejection.
        val rejection = RingtoneCommand.selectionError(range.first, range.last)
        if (rejection != null) {
            error = rejection
            return
        }
        // The flag is set before launching, so a second tap cannot start a parallel export.
        isExporting = true
        error = null
        status = null
        scope.launch {
            try {
                val file = exporter.export(
                    source = source,
                    startMs = range.first,
                    endMs = range.last,
                    fadeInMs = fadeInMs,
                    fadeOutMs = fadeOutMs,
                    title = row.title,
                )
                exportedFile = file
                // Every export is kept, including superseded ones, so that dispose can delete them
                // all.
                exportedFiles.add(file)
                canSetRingtone = true
                val desc = exporter.publishedLocation(file)
                status = if (desc != null) "已导出到 $desc" else "已导出"
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The exception's own message is shown when it is not blank.
                error = e.message?.takeIf { it.isNotBlank() } ?: "导出失败"
            } finally {
                // Runs on success, failure and cancellation, so the button is always re-enabled.
                isExporting = false
            }
        }
    }

    // --- Set as ringtone ---

    fun setAsRingtone() {
        // Does nothing until an export exists.
        val file = exportedFile ?: return
        scope.launch { applySet(file) }
    }

    private suspend fun applySet(file: File) {
        when (val result = exporter.setAsRingtone(file)) {
            RingtoneResult.Set -> {
                status = "已设为铃声"
                error = null
            }

            is RingtoneResult.SavedOnly -> {
                status = "已保存，可在系统设置中手动选择\n" + result.path
                error = null
            }

            RingtoneResult.NeedWriteSettings -> {
                // The flag is set before leaving the screen so that onResumed knows to retry with
                // the same exported file.
                pendingWriteSettings = true
                openWriteSettings()
            }

            is RingtoneResult.Failed -> error = result.message
        }
    }

    private fun openWriteSettings() {
        val intent = Intent(
            Settings.ACTION_MANAGE_WRITE_SETTINGS,
            Uri.parse("package:${context.packageName}"),
        )
        try {
            // A failure to start the activity, for example a missing settings screen, becomes a
            // user-visible error.
            context.startActivity(intent)
        } catch (_: Throwable) {
            error = "无法打开系统设置"
        }
    }

    /** Called when the screen resumes: honour a just-granted system-settings permission. */
    fun onResumed() {
        if (!pendingWriteSettings) return
        // Cleared first so that each trip to the settings screen triggers at most one retry.
        pendingWriteSettings = false
        val file = exportedFile ?: return
        // The permission is checked again because the user may have returned without granting it.
        if (Settings.System.canWrite(context)) {
            scope.launch { applySet(file) }
        } else {
            error = "未获得修改系统设置的权限"
        }
    }

    fun dispose() {
        // The player cannot be used after release, so no other method should run after dispose.
        previewPlayer.release()
        temporarySource?.delete()
        waveformFile?.delete()
        exportedFiles.forEach { it.delete() }
        exportedFiles.clear()
    }
}
