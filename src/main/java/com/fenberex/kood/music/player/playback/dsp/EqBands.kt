/*
 * Ten-band equalizer layout: each band's centre frequency in hertz and the ±12 dB range that gains
 * must stay within.
 */
package com.fenberex.kood.music.player.playback.dsp

object EqBands {
    const val BAND_COUNT = 10

    const val MIN_GAIN_DB = -12f

    const val MAX_GAIN_DB = 12f

    val FREQUENCIES_HZ: DoubleArray =
        doubleArrayOf(31.0, 62.0, 125.0, 250.0, 500.0, 1_000.0, 2_000.0, 4_000.0, 8_000.0, 16_000.0)

    /**
     * Pins a gain to the range, so 15f gives 12f and -20f gives -12f.
     */
    fun clampGainDb(gainDb: Float): Float = gainDb.coerceIn(MIN_GAIN_DB, MAX_GAIN_DB)
}
