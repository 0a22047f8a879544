package com.fenberex.kood.music.player.playback.dsp

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import java.nio.ByteBuffer
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * 10-band equalizer on 16-bit PCM: the preamp, then one peaking biquad per band of
 * [EqBands.FREQUENCIES_HZ]. It stays active while disabled and then copies the audio through
 * unchanged, because the sink only asks [isActive] when it configures.
 *
 * [setConfig] may be called from any thread while audio runs; the audio thread picks the new
 * config up at its next buffer and rebuilds the coefficients for the input sample rate.
 */
class EqAudioProcessor : BaseAudioProcessor() {

    @Volatile
    private var config: EqConfig = EqConfig.FLAT

    /** The config and sample rate the coefficients below were built for. */
    private var appliedConfig: EqConfig? = null
    private var appliedSampleRate = 0

    private var preampGain = 1.0

    /** Normalized b0, b1, b2, a1, a2 of each band below Nyquist; a 0 dB band passes unchanged. */
    private var coefficients: Array<DoubleArray> = emptyArray()

    /** Transposed direct form II state: two values per band for each channel. */
    private var state: Array<DoubleArray> = emptyArray()

    fun setConfig(config: EqConfig) {
        this.config = config.clamped()
    }

    override fun onConfigure(
        inputAudioFormat: AudioProcessor.AudioFormat,
    ): AudioProcessor.AudioFormat {
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
        return inputAudioFormat
    }

    override fun queueInput(inputBuffer: ByteBuffer) {
        val remaining = inputBuffer.remaining()
        if (remaining == 0) return
        val output = replaceOutputBuffer(remaining)
        val current = config
        if (!current.enabled) {
            output.put(inputBuffer)
            output.flip()
            appliedConfig = current
            return
        }
        val channels = inputAudioFormat.channelCount
        prepare(current, channels)
        var channel = 0
        while (inputBuffer.remaining() >= 2) {
            var sample = inputBuffer.getShort() * preampGain
            val bandState = state[channel]
            for (band in coefficients.indices) {
                val c = coefficients[band]
                val s = band * 2
                val y = c[0] * sample + bandState[s]
                bandState[s] = c[1] * sample - c[3] * y + bandState[s + 1]
                bandState[s + 1] = c[2] * sample - c[4] * y
                sample = y
            }
            output.putShort(sample.roundToInt().coerceIn(-32768, 32767).toShort())
            channel = (channel + 1) % channels
        }
        output.flip()
    }

    override fun onFlush() {
        clearState()
    }

    /** Keeps the config: the sink resets its processors, but the user's setting still holds. */
    override fun onReset() {
        appliedConfig = null
        appliedSampleRate = 0
        coefficients = emptyArray()
        state = emptyArray()
    }

    private fun prepare(current: EqConfig, channels: Int) {
        val sampleRate = inputAudioFormat.sampleRate
        if (current === appliedConfig && sampleRate == appliedSampleRate && state.size == channels) {
            return
        }
        // Coming back from bypass, the old filter history belongs to audio long gone.
        val resume = appliedConfig?.enabled != true
        preampGain = 10.0.pow(current.preampDb / 20.0)
        coefficients = EqBands.FREQUENCIES_HZ.indices
            .filter { EqBands.FREQUENCIES_HZ[it] < sampleRate / 2.0 }
            .map { peaking(EqBands.FREQUENCIES_HZ[it], current.gainsDb[it], sampleRate) }
            .toTypedArray()
        if (resume || sampleRate != appliedSampleRate || state.size != channels) {
            state = Array(channels) { DoubleArray(coefficients.size * 2) }
        }
        appliedConfig = current
        appliedSampleRate = sampleRate
    }

    private fun clearState() {
        state.forEach { it.fill(0.0) }
    }

    private fun peaking(frequencyHz: Double, gainDb: Float, sampleRate: Int): DoubleArray {
        val a = 10.0.pow(gainDb / 40.0)
        val w0 = 2 * PI * frequencyHz / sampleRate
        val alpha = sin(w0) / (2 * BAND_Q)
        val cosW0 = cos(w0)
        val a0 = 1 + alpha / a
        return doubleArrayOf(
            (1 + alpha * a) / a0,
            -2 * cosW0 / a0,
            (1 - alpha * a) / a0,
            -2 * cosW0 / a0,
            (1 - alpha / a) / a0,
        )
    }

    private companion object {
        /** About one octave wide, matching the octave spacing of the bands. */
        const val BAND_Q = 1.41
    }
}
