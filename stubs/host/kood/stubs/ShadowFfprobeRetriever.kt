package kood.stubs

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import kotlin.math.roundToLong
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Host stand-in for Android's MediaMetadataRetriever, as a Robolectric shadow (Robolectric's own
 * only answers what a test registered beforehand). It copies the data source to a temporary file
 * and hands it to Debian's ffmpeg package: duration, bitrate and sample rate come from `ffprobe`,
 * the embedded picture is the file's attached picture as `ffmpeg` copies it out. Tests name it in
 * `@Config(shadows = [ShadowFfprobeRetriever::class])`.
 */
@Implements(MediaMetadataRetriever::class)
class ShadowFfprobeRetriever {

    private var source: File? = null
    private var fields: Map<String, String> = emptyMap()

    @Implementation
    protected fun setDataSource(context: Context, uri: Uri) {
        release()
        val copy = File.createTempFile("kood-retriever-", ".media")
        source = copy
        val input = context.contentResolver.openInputStream(uri)
            ?: throw IllegalArgumentException("Cannot open $uri")
        input.use { stream -> copy.outputStream().use { stream.copyTo(it) } }
        val probe = runTool(
            "ffprobe", "-v", "error", "-select_streams", "a:0",
            "-show_entries", "format=duration,bit_rate:stream=sample_rate",
            "-of", "default=noprint_wrappers=1", copy.path,
        )
        if (probe == null) {
            release()
            throw IllegalArgumentException("setDataSource failed: $uri")
        }
        fields = String(probe).lines()
            .map { it.split('=', limit = 2) }
            .filter { it.size == 2 && it[1] != "N/A" }
            .associate { it[0] to it[1] }
    }

    @Implementation
    protected fun extractMetadata(keyCode: Int): String? = when (keyCode) {
        MediaMetadataRetriever.METADATA_KEY_DURATION ->
            fields["duration"]?.toDoubleOrNull()?.let { (it * 1000).roundToLong().toString() }
        MediaMetadataRetriever.METADATA_KEY_BITRATE -> fields["bit_rate"]
        MediaMetadataRetriever.METADATA_KEY_SAMPLERATE -> fields["sample_rate"]
        else -> null
    }

    @Implementation
    protected fun getEmbeddedPicture(): ByteArray? {
        val file = source ?: return null
        return runTool("ffmpeg", "-v", "error", "-i", file.path, "-map", "0:v:0", "-c", "copy", "-f", "image2pipe", "-")
            ?.takeIf { it.isNotEmpty() }
    }

    @Implementation
    protected fun release() {
        source?.delete()
        source = null
        fields = emptyMap()
    }
}

/** Runs [command]; its output, or null when it fails. */
internal fun runTool(vararg command: String): ByteArray? {
    val process = ProcessBuilder(*command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    val output = process.inputStream.use { it.readBytes() }
    return if (process.waitFor() == 0) output else null
}
