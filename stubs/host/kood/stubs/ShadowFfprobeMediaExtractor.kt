package kood.stubs

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.io.File
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor

/**
 * Host stand-in for Android's MediaExtractor track list, as a Robolectric shadow (Robolectric's own
 * only knows tracks a test added beforehand). It copies the data source to a temporary file and asks
 * Debian's `ffprobe` for its streams: each becomes a track whose MIME is the stream's kind and codec
 * (`audio/alac` for ALAC). Tests name it in `@Config(shadows = [ShadowFfprobeMediaExtractor::class])`.
 */
@Implements(MediaExtractor::class)
class ShadowFfprobeMediaExtractor : ShadowMediaExtractor() {
    private var formats: List<MediaFormat> = emptyList()

    @Implementation
    override fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>?) {
        val copy = File.createTempFile("kood-extractor-", ".media")
        try {
            val input = context.contentResolver.openInputStream(uri) ?: throw IOException("Cannot open $uri")
            input.use { stream -> copy.outputStream().use { stream.copyTo(it) } }
            val streams = runTool(
                "ffprobe", "-v", "error", "-show_entries", "stream=codec_name,codec_type", "-of", "csv=p=0", copy.path,
            ) ?: throw IOException("Failed to instantiate extractor: $uri")
            formats = String(streams).lines().map { it.split(',') }.filter { it.size == 2 }.map { (codec, type) ->
                MediaFormat().apply { setString(MediaFormat.KEY_MIME, "$type/${MIMES[codec] ?: codec}") }
            }
        } finally {
            copy.delete()
        }
    }

    @Implementation
    override fun getTrackCount(): Int = formats.size

    @Implementation
    override fun getTrackFormat(index: Int): MediaFormat = formats[index]

    private companion object {
        /** ffprobe's codec names whose Android MIME subtype differs. */
        val MIMES = mapOf("aac" to "mp4a-latm", "mp3" to "mpeg", "h264" to "avc", "mjpeg" to "jpeg")
    }
}
