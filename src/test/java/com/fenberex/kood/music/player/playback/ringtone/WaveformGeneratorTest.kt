/*
 * Makes a 3 s sine FLAC with the host's ffmpeg, asks WaveformGenerator for a 320×64 image of 0.5 s
 * to 2.5 s, and reads the image size back from its header. A missing input must then raise an
 * IOException with the generator's message and leave only the first image in the output folder.
 */
package com.fenberex.kood.music.player.playback.ringtone

import com.fenberex.kood.music.player.data.lossless.FfmpegKitRunner
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class WaveformGeneratorTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun generatesAPngOfTheRequestedSizeAndFailsCleanly() = runBlocking {
        val input = File(tmp.root, "song.flac")
        val code = ProcessBuilder(
            "ffmpeg", "-nostdin", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=3", input.path,
        ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor()
        assertEquals(0, code)
        val outDir = File(tmp.root, "wave")
        val generator = WaveformGenerator(FfmpegKitRunner(), outDir)

        val png = generator.generate(input = input, startMs = 500L, endMs = 2_500L, width = 320, height = 64)

        DataInputStream(png.inputStream()).use { data ->
            val signature = ByteArray(8).also { data.readFully(it) }
            // After the 8-byte signature, the next 8 bytes are the first chunk's length and type.
            // The width and height that follow are big-endian ints, which DataInputStream reads
            // directly.
            assertEquals(listOf(0x89, 0x50, 0x4E, 0x47), signature.take(4).map { it.toInt() and 0xFF })
            data.skipBytes(8)
            assertEquals(320, data.readInt())
            assertEquals(64, data.readInt())
        }
        try {
            // Null bounds ask for the whole input.
            generator.generate(File(tmp.root, "missing.flac"), null, null)
            throw AssertionError("a missing input must fail")
        } catch (e: IOException) {
            assertEquals("波形生成失败", e.message)
        }
        // The failed run must leave no partial file beside the good one.
        assertEquals(listOf(png), outDir.listFiles()!!.toList())
    }
}
