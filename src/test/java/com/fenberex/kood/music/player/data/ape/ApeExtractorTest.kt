/*
 * Runs ApeExtractor on a real APE resource through Media3's extractor interfaces and collects
 * everything it emits into one in-memory Output. The extractor is created lazily with init already
 * called, then driven by read until it stops returning RESULT_CONTINUE. The tests then check the
 * float PCM format, the seek map, the sample count and the timestamps. The seek test reads once,
 * seeks, clears what was collected and reads again, so only post-seek output is counted.
 */
package com.fenberex.kood.music.player.data.ape

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.FileDataSource
import androidx.media3.extractor.DefaultExtractorInput
import androidx.media3.extractor.Extractor
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.PositionHolder
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kood.stubs.ShadowDetachingParcelFileDescriptor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * ApeExtractor over the native decoder. tone.ape is 1.5 s of a 440 Hz sine, 8 kHz stereo, encoded
 * with Debian's libjmac-java ("jmac c2").
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDetachingParcelFileDescriptor::class])
class ApeExtractorTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Copied from the classpath into the temp folder on first use, because the extractor is given
     * a file Uri rather than a stream.
     */
    private val file by lazy {
        File(folder.root, "tone.ape").apply { writeBytes(ApeExtractorTest::class.java.getResourceAsStream("tone.ape")!!.readBytes()) }
    }
    private val output = Output()
    /**
     * Lazy, so the file exists before the extractor opens it; init hands it the shared output.
     */
    private val extractor by lazy {
        ApeExtractor(ApplicationProvider.getApplicationContext<android.content.Context>().contentResolver, Uri.fromFile(file))
            .also { it.init(output) }
    }

    @Test
    fun decodesTheWholeFileAsFloatPcm() {
        assertTrue(extractor.sniff(input()))
        readAll()
        val format = output.format!!
        assertEquals(C.ENCODING_PCM_FLOAT, format.pcmEncoding)
        assertEquals(8_000, format.sampleRate)
        assertEquals(2, format.channelCount)
        // 1.5 s of audio gives a duration of 1_500_000 µs.
        assertEquals(1_500_000L, output.seekMap!!.durationUs)
        assertTrue(output.seekMap!!.isSeekable)
        val samples = output.samples()
        // 1.5 s at 8 kHz is 12_000 frames, each made of two interleaved floats.
        assertEquals(12_000 * 2, samples.size)
        // The sine's peak (1/8 at -3 dB per channel) comes through, and left equals right.
        assertTrue(samples.maxOrNull()!! in 0.085f..0.09f)
        // In each interleaved pair, the left sample at the even index equals the right sample
        // after it.
        assertTrue((0 until samples.size step 2).all { samples[it] == samples[it + 1] })
        assertEquals(0L, output.times.first())
        // Every sample time is strictly later than the one before it.
        assertTrue(output.times.zipWithNext().all { (a, b) -> b > a })
        extractor.release()
    }

    @Test
    fun aSeekRestartsAtTheAskedTime() {
        // A single read starts decoding, so the seek lands on an extractor that is already
        // running.
        readAll(maxReads = 1)
        // Position 0 with time 1_000_000 µs asks for the stream from 1 s onward.
        extractor.seek(0L, 1_000_000L)
        // Drops the pre-seek samples and times, so the checks below see only what comes after the
        // seek.
        output.clear()
        readAll()
        assertEquals(1_000_000L, output.times.first())
        // The remaining 0.5 s at 8 kHz is 4_000 frames of two channels.
        assertEquals(4_000 * 2, output.samples().size)
        extractor.release()
    }

    /**
     * Each call opens a fresh data source over the whole file, starting at position 0.
     */
    private fun input() = FileDataSource().let {
        val length = it.open(DataSpec(Uri.fromFile(file)))
        DefaultExtractorInput(it, 0, length)
    }

    private fun readAll(maxReads: Int = Int.MAX_VALUE) {
        val input = input()
        var reads = 0
        // The post-increment allows exactly maxReads calls; the loop also ends on any result other
        // than RESULT_CONTINUE.
        while (reads++ < maxReads && extractor.read(input, PositionHolder()) == Extractor.RESULT_CONTINUE) Unit
    }

    /**
     * Plays both roles: track always returns this same object, so the format and samples of every
     * track land in the same fields.
     */
    private class Output : ExtractorOutput, TrackOutput {
        var format: Format? = null
        var seekMap: SeekMap? = null
        val times = mutableListOf<Long>()
        private val bytes = ByteArrayOutputStream()

        /**
         * Reinterprets the collected bytes as floats in the platform's native byte order.
         */
        fun samples(): FloatArray = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.nativeOrder())
            .asFloatBuffer().let { buffer -> FloatArray(buffer.remaining()).also { buffer.get(it) } }

        fun clear() {
            times.clear()
            bytes.reset()
        }

        override fun track(id: Int, type: Int): TrackOutput = this
        override fun endTracks() = Unit
        override fun seekMap(seekMap: SeekMap) {
            this.seekMap = seekMap
        }
        override fun format(format: Format) {
            this.format = format
        }
        /**
         * Samples are expected through the ParsableByteArray overload below; reaching this one
         * fails the test.
         */
        override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int =
            throw UnsupportedOperationException()
        override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) {
            // Copies from the array's current position, then skips ahead so the caller sees the
            // bytes as consumed.
            bytes.write(data.data, data.position, length)
            data.skipBytes(length)
        }
        override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {
            // Only the timestamp is kept; flags, size and offset are not checked.
            times += timeUs
        }
    }
}
