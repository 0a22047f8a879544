package com.fenberex.kood.music.player.data.scan

import android.content.ContentResolver
import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import com.fenberex.kood.music.player.core.format.FormatProbe
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads an audio document's technical spec.
 *
 * [MediaMetadataRetriever] supplies duration, bitrate and (API 31+) a fallback
 * sample rate; [FormatProbe] parses the header for sample rate, channel count
 * and bit depth where it can. Channel count and bit depth are never taken
 * from the retriever.
 *
 * `format` comes from the file extension. An `.m4a` container is only reported
 * as "alac" when [MediaExtractor] finds a track whose MIME type is ALAC.
 */
class AudioProbe(private val context: Context) {

    private val resolver: ContentResolver = context.contentResolver

    suspend fun probe(uri: Uri, name: String): AudioSpec = withContext(Dispatchers.IO) {
        val head = readHeader(uri)
        // Without a recognised extension, the whole lowercased name becomes the format.
        val ext = ScanFilter.extensionOf(name) ?: name.lowercase()
        val ape = if (ext == EXTENSION_APE) FormatProbe.apeHeader(head) else null
        val retriever = MediaMetadataRetriever()
        val retrievable = try {
            retriever.setDataSource(context, uri)
            true
        } catch (_: Exception) {
            false
        }
        try {
            // A failed retriever is tolerated only for APE, whose parsed header can still supply
            // the spec and duration; any other unreadable file throws here.
            if (!retrievable && ape == null) throw IOException("Cannot read audio metadata: $uri")
            val duration = if (retrievable) {
                runCatching { retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L }
                    .getOrDefault(0L).takeIf { it > 0 }
            } else null
            // Retriever duration wins when positive; a zero, negative or unparsable value falls
            // back to the APE header, then to 0.
            val durationMs = duration ?: ape?.durationMs ?: 0L
            val bitrate = if (retrievable) {
                runCatching { retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)?.toIntOrNull() }
                    .getOrNull()
            } else null
            // The retriever only reports a sample rate on API 31+; it is used
            // solely as a fallback when the header can't be parsed.
            val retrieverSampleRate = if (retrievable && Build.VERSION.SDK_INT >= 31) {
                runCatching { retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_SAMPLERATE)?.toIntOrNull() }
                    .getOrNull()
            } else null
            // Non-APE files try the FLAC parser first, then WAV; when both return null, channels
            // and bit depth stay null.
            val spec = if (ext == EXTENSION_APE) ape else (FormatProbe.flacStreamInfo(head) ?: FormatProbe.wavFmt(head))
            val format = when {
                ext == EXTENSION_APE -> EXTENSION_APE
                // ALAC is only probed for `.m4a`; any extractor failure counts as no ALAC track.
                ext == EXTENSION_M4A && hasAlacTrack(uri) -> EXTENSION_ALAC
                else -> ext
            }
            return@withContext AudioSpec(
                durationMs = durationMs,
                sampleRate = spec?.sampleRate ?: retrieverSampleRate,
                channels = spec?.channels,
                bitDepth = spec?.bitDepth,
                bitrate = bitrate,
                format = format,
            )
        } finally {
            // A failing release is swallowed so it cannot replace the returned spec or the
            // original exception.
            runCatching { retriever.release() }
        }
    }

    /** Embedded cover art from the audio's own tags; null when none. */
    suspend fun embeddedPicture(uri: Uri): ByteArray? = withContext(Dispatchers.IO) {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            retriever.embeddedPicture
        } catch (_: Exception) {
            null
        } finally {
            runCatching { retriever.release() }
        }
    }

    /** Whether an `.m4a` container declares an ALAC track (its own MIME) via MediaExtractor. */
    private fun hasAlacTrack(uri: Uri): Boolean = runCatching {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(context, uri, null)
            (0 until extractor.trackCount).any {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME) == MIME_ALAC
            }
        } finally {
            runCatching { extractor.release() }
        }
    }.getOrDefault(false)

    private fun readHeader(uri: Uri): ByteArray {
        val stream = resolver.openInputStream(uri) ?: throw IOException("Cannot open audio document: $uri")
        return stream.use { input ->
            val buffer = ByteArray(HEADER_SIZE)
            var read = 0
            // A single read may return fewer bytes than asked, so loop until the buffer is full or
            // the stream ends.
            while (read < buffer.size) {
                val count = input.read(buffer, read, buffer.size - read)
                if (count < 0) break
                read += count
            }
            // Files shorter than HEADER_SIZE yield a shorter array, e.g. a 40-byte file gives a
            // 40-byte head.
            buffer.copyOf(read)
        }
    }

    private companion object {
        const val HEADER_SIZE = 96
        const val EXTENSION_APE = "ape"
        const val EXTENSION_M4A = "m4a"
        const val EXTENSION_ALAC = "alac"
        const val MIME_ALAC = "audio/alac"
    }
}
