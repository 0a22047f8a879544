package com.fenberex.kood.music.player.playback.dsp

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.log10
import kotlin.math.sin
import kotlin.math.sqrt
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

internal const val RATE = 44_100

/** Interleaves one sine per channel (0 Hz gives silence), 16-bit, at a quarter of full scale. */
internal fun tone(vararg frequenciesHz: Double, frames: Int = RATE / 2, startFrame: Int = 0): ShortArray =
    ShortArray(frames * frequenciesHz.size) { i ->
        val frame = startFrame + i / frequenciesHz.size
        (8_000 * sin(2 * PI * frequenciesHz[i % frequenciesHz.size] * frame / RATE)).toInt().toShort()
    }

/** Starts a 16-bit stream as the audio sink does: configure, then flush. */
internal fun EqAudioProcessor.start(channels: Int = 1): EqAudioProcessor = apply {
    configure(AudioProcessor.AudioFormat(RATE, channels, C.ENCODING_PCM_16BIT))
    flush()
}

/** Queues the samples in sink-sized chunks and returns what comes out. */
internal fun EqAudioProcessor.process(samples: ShortArray): ShortArray {
    val out = ArrayList<Short>(samples.size)
    samples.asList().chunked(1_024).forEach { chunk ->
        val input = ByteBuffer.allocateDirect(chunk.size * 2).order(ByteOrder.nativeOrder())
        chunk.forEach { input.putShort(it) }
        input.flip()
        queueInput(input)
        assertEquals("all input is consumed", 0, input.remaining())
        val output = getOutput()
        while (output.remaining() >= 2) out.add(output.getShort())
    }
    return out.toShortArray()
}

/** RMS level in dB of one channel, skipping the first half so the filters have settled. */
internal fun levelDb(samples: ShortArray, channel: Int = 0, channels: Int = 1): Double {
    val values = samples.filterIndexed { i, _ -> i % channels == channel }.let { it.drop(it.size / 2) }
    return 20 * log10(sqrt(values.sumOf { it.toDouble() * it } / values.size))
}

internal fun gainsWith(band: Int, gainDb: Float): List<Float> =
    zeroGains().toMutableList().also { it[band] = gainDb }

private const val BAND_1K = 5

@RunWith(RobolectricTestRunner::class)
class EqAudioProcessorTest {

    @Test
    fun boostRaisesAndCutLowersOnlyThatBandsToneOnEachChannel() {
        // Left channel carries 1 kHz (band 5), right channel 62 Hz (band 1).
        val input = tone(1_000.0, 62.0)
        val before0 = levelDb(input, 0, 2)
        val before1 = levelDb(input, 1, 2)

        val boosted = EqAudioProcessor().apply { setConfig(eqConfigOf(true, gainsWith(BAND_1K, 9f))) }
            .start(channels = 2).process(input)
        assertEquals(9.0, levelDb(boosted, 0, 2) - before0, 1.0)
        assertEquals(0.0, levelDb(boosted, 1, 2) - before1, 1.0)

        val cut = EqAudioProcessor().apply { setConfig(eqConfigOf(true, gainsWith(BAND_1K, -9f))) }
            .start(channels = 2).process(input)
        assertEquals(-9.0, levelDb(cut, 0, 2) - before0, 1.0)
        assertEquals(0.0, levelDb(cut, 1, 2) - before1, 1.0)
    }

    @Test
    fun disabledPassesSamplesUnchangedWhatEverTheGains() {
        val input = tone(1_000.0, 62.0)
        val processor = EqAudioProcessor().apply {
            setConfig(eqConfigOf(false, List(EqBands.BAND_COUNT) { 12f }))
        }.start(channels = 2)
        assertTrue("stays in the chain so it can be switched on later", processor.isActive)
        assertArrayEquals(input, processor.process(input))
    }

    @Test
    fun configChangesWhileRunningTakeEffectAtTheNextBuffer() {
        val processor = EqAudioProcessor().apply { setConfig(eqConfigOf(true, zeroGains())) }.start()
        val first = tone(1_000.0)
        val flat = levelDb(processor.process(first))
        assertEquals(levelDb(first), flat, 0.1)

        // Set from another thread, as the view model does while the audio thread runs.
        Thread { processor.setConfig(eqConfigOf(true, gainsWith(BAND_1K, 12f))) }.apply { start(); join() }
        val second = tone(1_000.0, startFrame = RATE / 2)
        assertEquals(12.0, levelDb(processor.process(second)) - flat, 1.0)

        processor.setConfig(eqConfigOf(false, gainsWith(BAND_1K, 12f)))
        val third = tone(1_000.0, startFrame = RATE)
        assertArrayEquals(third, processor.process(third))

        // Back on: no leftover history from before the bypass shows up as a burst.
        processor.setConfig(eqConfigOf(true, gainsWith(BAND_1K, -12f)))
        val fourth = tone(1_000.0, startFrame = RATE * 3 / 2)
        assertEquals(-12.0, levelDb(processor.process(fourth)) - flat, 1.0)

        // The sink resets its processors when playback stops; the next stream keeps the setting.
        processor.reset()
        assertEquals(-12.0, levelDb(processor.start().process(first)) - flat, 1.0)
    }

    @Test
    fun loudBoostSaturatesInsteadOfWrappingAround() {
        val loud = ShortArray(RATE / 2) { (30_000 * sin(2 * PI * 1_000.0 * it / RATE)).toInt().toShort() }
        val out = EqAudioProcessor().apply { setConfig(eqConfigOf(true, gainsWith(BAND_1K, 12f))) }
            .start().process(loud)
        // Wrap-around would flip the sign at the peaks; saturation keeps each sample's sign.
        val settled = loud.indices.drop(RATE / 4).filter { kotlin.math.abs(loud[it].toInt()) > 20_000 }
        assertTrue(settled.isNotEmpty())
        settled.forEach { i -> assertTrue("sample $i", loud[i] * out[i].toLong() > 0) }
    }

    @Test(expected = AudioProcessor.UnhandledAudioFormatException::class)
    fun refusesAnythingButSixteenBitPcm() {
        EqAudioProcessor().configure(AudioProcessor.AudioFormat(RATE, 2, C.ENCODING_PCM_FLOAT))
    }
}
