/*
 * Runs RingtoneExporter end to end under Robolectric, with the host's ffmpeg and ffprobe building
 * the source file and measuring the result. The shadow content resolver records MediaStore inserts
 * and updates and captures the bytes the exporter writes to the new entry. The tests cover
 * publishing a clip, leaving nothing behind on failure, and setting the default ringtone depending
 * on the WRITE_SETTINGS app-op.
 */
package com.fenberex.kood.music.player.playback.ringtone

import android.app.AppOpsManager
import android.app.Application
import android.media.RingtoneManager
import android.net.Uri
import android.os.Process
import android.provider.MediaStore
import androidx.test.core.app.ApplicationProvider
import com.fenberex.kood.music.player.data.lossless.FfmpegKitRunner
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RingtoneExporterTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val context: Application = ApplicationProvider.getApplicationContext()
    private val resolver = shadowOf(context.contentResolver)
    // Built as RingtoneState builds it.
    private val exporter = RingtoneExporter(context, FfmpegKitRunner())
    // The uri Robolectric hands back for the first insert into the audio table.
    private val entry = Uri.parse("${MediaStore.Audio.Media.EXTERNAL_CONTENT_URI}/1")

    /**
     * Merges stderr into stdout so that, on a non-zero exit, the tool's own output becomes the
     * failure message.
     */
    private fun run(vararg args: String): String {
        val process = ProcessBuilder(*args).redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader().readText()
        assertEquals(out, 0, process.waitFor())
        return out
    }

    /**
     * Builds a 12 s 440 Hz sine with a one-frame PNG attached as cover art, so the input carries a
     * video stream as well as the audio.
     */
    private fun source(): File = File(tmp.root, "song.flac").also {
        run(
            "ffmpeg", "-nostdin", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=12",
            "-f", "lavfi", "-i", "color=c=red:s=32x32:d=1", "-frames:v", "1", "-c:v", "png", "-disposition:v", "attached_pic",
            "-map", "0", "-map", "1", it.path,
        )
    }

    private fun durationSeconds(file: File): Double = run(
        "ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.path,
    ).trim().toDouble()

    /**
     * Sets the WRITE_SETTINGS app-op for this app's uid and package. The tests switch it between
     * errored and allowed to steer the outcome of setAsRingtone.
     */
    private fun writeSettings(mode: Int) = shadowOf(context.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.packageName, mode)

    @Test
    fun exportPublishesTheClipIntoRingtones() = runBlocking {
        val written = ByteArrayOutputStream()
        // The output stream must be registered before export, so the resolver has somewhere to put
        // the bytes written to the inserted entry.
        resolver.registerOutputStream(entry, written)

        // The title "a/b." is passed to check that the display name does not keep the slash.
        val clip = exporter.export(source(), 2_000L, 8_000L, fadeInMs = 500, fadeOutMs = 500, title = "a/b.")

        // The 2000 to 8000 ms selection should yield 6 s of audio, within 0.1 s.
        assertEquals(6.0, durationSeconds(clip), 0.1)
        // What reached MediaStore must match the cached clip byte for byte.
        assertArrayEquals(clip.readBytes(), written.toByteArray())
        val values = resolver.insertStatements.single().contentValues
        val name = values.getAsString(MediaStore.Audio.Media.DISPLAY_NAME)
        assertTrue(name, name.startsWith("a_b_") && name.endsWith(".m4a"))
        assertEquals("Ringtones/KoodMusic", values.getAsString(MediaStore.Audio.Media.RELATIVE_PATH))
        // The entry is inserted as pending. A single later update on the same uri clears
        // IS_PENDING to 0, publishing the file only after its bytes are in place.
        assertEquals(1, values.getAsInteger(MediaStore.Audio.Media.IS_PENDING))
        val update = resolver.updateStatements.single()
        assertEquals(entry, update.uri)
        assertEquals(0, update.contentValues.getAsInteger(MediaStore.Audio.Media.IS_PENDING))
        // The published location is the relative path joined with the display name.
        assertEquals("Ringtones/KoodMusic/$name", exporter.publishedLocation(clip))
    }

    @Test
    fun failedExportsLeaveNothingBehind() = runBlocking {
        try {
            // A 4 s selection is under the 5 s minimum named in the message, so it is refused with
            // IllegalArgumentException.
            exporter.export(source(), 0L, 4_000L, 0, 0)
            fail("a 4 s clip is refused")
        } catch (e: IllegalArgumentException) {
            assertEquals("片段至少需要 5 秒", e.message)
        }
        try {
            // A missing input makes the export fail with an IOException.
            exporter.export(File(tmp.root, "missing.flac"), 0L, 6_000L, 0, 0)
            fail("ffmpeg fails on a missing input")
        } catch (e: IOException) {
            assertEquals("导出失败", e.message)
        }
        // Neither failure inserts into MediaStore, and the ringtone cache folder ends up empty or
        // absent, both counted as 0.
        assertTrue(resolver.insertStatements.isEmpty())
        assertEquals(0, File(context.cacheDir, "ringtone").listFiles()?.size ?: 0)
    }

    @Test
    fun setAsRingtoneNeedsTheWriteSettingsPermission() = runBlocking {
        resolver.registerOutputStream(entry, ByteArrayOutputStream())
        // Exports once with an output stream registered, so the clip is published and can be set.
        val clip = exporter.export(source(), 0L, 6_000L, 0, 0)

        // With the app-op errored, the result asks for the permission and the default ringtone
        // stays unset.
        writeSettings(AppOpsManager.MODE_ERRORED)
        assertEquals(RingtoneResult.NeedWriteSettings, exporter.setAsRingtone(clip))
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE))

        writeSettings(AppOpsManager.MODE_ALLOWED)
        // Once the op is allowed, the published entry's uri becomes the default ringtone.
        assertEquals(RingtoneResult.Set, exporter.setAsRingtone(clip))
        assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE))
        // Only files this exporter published can be set.
        assertTrue(exporter.setAsRingtone(File(tmp.root, "other.m4a")) is RingtoneResult.Failed)
    }
}
