/*
 * Cuts a clip with ffmpeg into the app cache, copies it into the shared ringtones folder through
 * MediaStore, and can later make it the default ringtone. export must succeed before setAsRingtone
 * for the same file, because the published map links each cache file's absolute path to its
 * MediaStore Uri and displayed path. The sequence counter keeps display names distinct even when
 * two exports share a millisecond.
 */
package com.fenberex.kood.music.player.playback.ringtone

import android.content.ContentValues
import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import com.fenberex.kood.music.player.data.lossless.FfmpegRunner
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RingtoneExporter(
    private val context: Context,
    private val runner: FfmpegRunner,
) {
    private data class Published(val uri: Uri, val path: String)

    private val published = ConcurrentHashMap<String, Published>()
    private val sequence = AtomicLong()
    private val outputDir: File get() = File(context.cacheDir, "ringtone")

    /**
     * Returns the relative folder and name shown to the user, or null for a file this instance has
     * not published.
     */
    fun publishedLocation(file: File): String? = published[file.absolutePath]?.path

    suspend fun export(
        source: File,
        startMs: Long,
        endMs: Long,
        fadeInMs: Int,
        fadeOutMs: Int,
        title: String? = null,
    ): File {
        // Validation runs before any file is created, and an invalid range throws with
        // selectionError's message.
        RingtoneCommand.selectionError(startMs, endMs)?.let { error -> throw IllegalArgumentException(error) }
        val displayName = displayName(title)
        // The cache name uses nanoTime, separate from the user-facing display name made above.
        val output = File(outputDir, "clip-${System.nanoTime()}.m4a")
        output.parentFile?.mkdirs()
        try {
            val result = runner.run(
                RingtoneCommand.export(
                    input = source,
                    output = output,
                    startMs = startMs,
                    endMs = endMs,
                    fadeInMs = fadeInMs,
                    fadeOutMs = fadeOutMs,
                ),
            )
            // A nonzero return code, a missing file or an empty file all count as failure.
            if (result.returnCode != 0 || !output.isFile || output.length() == 0L) {
                throw IOException("导出失败")
            }
            // The map entry is written only after publish returns, so a failed publish leaves
            // nothing recorded.
            published[output.absolutePath] = Published(publish(output, displayName), "$DISPLAY_DIRECTORY/$displayName")
            return output
        } catch (e: Exception) {
            // Removes the partial cache file on any failure, including a failed publish, then
            // rethrows.
            output.delete()
            throw e
        }
    }

    suspend fun setAsRingtone(file: File): RingtoneResult {
        val published = published[file.absolutePath]
            ?: return RingtoneResult.Failed("未找到已导出的铃声")
        // The WRITE_SETTINGS check comes before any change, so the caller can ask for that
        // permission and try again.
        if (!Settings.System.canWrite(context)) return RingtoneResult.NeedWriteSettings
        return try {
            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, published.uri)
            // The value is read back to confirm it; if the system kept another Uri, the clip still
            // counts as saved and its path is reported.
            if (RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE) == published.uri) {
                RingtoneResult.Set
            } else {
                RingtoneResult.SavedOnly(published.path)
            }
        } catch (e: Exception) {
            RingtoneResult.SavedOnly(published.path)
        }
    }

    private suspend fun publish(file: File, displayName: String): Uri = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Audio.Media.DISPLAY_NAME, displayName)
            put(MediaStore.Audio.Media.MIME_TYPE, "audio/mp4")
            put(MediaStore.Audio.Media.RELATIVE_PATH, DISPLAY_DIRECTORY)
            // While pending, the entry stays hidden from other apps until the bytes are copied and
            // the flag is cleared below.
            put(MediaStore.Audio.Media.IS_PENDING, 1)
        }
        val target = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("无法创建铃声文件")
        return@withContext try {
            resolver.openOutputStream(target)?.use { output ->
                file.inputStream().use { input -> input.copyTo(output) }
            } ?: throw IOException("无法写入铃声文件")
            val ready = ContentValues().apply { put(MediaStore.Audio.Media.IS_PENDING, 0) }
            // An update that changes no rows is treated as failure, so the entry never stays
            // pending.
            if (resolver.update(target, ready, null, null) == 0) throw IOException("无法完成铃声文件")
            target
        } catch (e: Exception) {
            // Removes the half-written entry; runCatching stops a failed delete from hiding the
            // original exception.
            runCatching { resolver.delete(target, null, null) }
            throw e
        }
    }

    private fun displayName(title: String?): String {
        // For example, "a/b: c." becomes "a_b_ c", and a null or blank title becomes "ringtone",
        // before the timestamp and counter are added.
        val clean = ILLEGAL_FILE_CHARS.replace(title.orEmpty(), "_")
            .trim()
            .trimEnd('.', ' ')
            .take(MAX_NAME_LENGTH)
            .ifBlank { "ringtone" }
        return "${clean}_${System.currentTimeMillis()}-${sequence.incrementAndGet()}.m4a"
    }

    private companion object {
        /**
         * Matches backslash, slash, colon, asterisk, question mark, quote, angle brackets, pipe
         * and control characters.
         */
        val ILLEGAL_FILE_CHARS = Regex("[\\\\/:*?\"<>|\\p{Cntrl}]")
        const val MAX_NAME_LENGTH = 60
        val DISPLAY_DIRECTORY = "${Environment.DIRECTORY_RINGTONES}/KoodMusic"
    }
}
