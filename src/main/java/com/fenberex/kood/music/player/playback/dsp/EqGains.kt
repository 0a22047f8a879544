package com.fenberex.kood.music.player.playback.dsp

/** A flat curve: BAND_COUNT gains of 0 dB. */
fun zeroGains(): List<Float> = List(EqBands.BAND_COUNT) { 0f }

/**
 * Exactly BAND_COUNT values: missing bands are 0 dB, extra ones are dropped, NaN and infinities
 * become 0 dB and the rest is clamped to ±12 dB.
 */
fun List<Float>.normalizeGains(): List<Float> = List(EqBands.BAND_COUNT) { index ->
    val gain = getOrNull(index)
    if (gain == null || !gain.isFinite()) 0f else EqBands.clampGainDb(gain)
}

/**
 * Never throws on stored or UI input, because the gains are normalized first. The preamp stays at
 * 0 dB, so a boosted band really is louder.
 */
fun eqConfigOf(enabled: Boolean, gainsDb: List<Float>): EqConfig =
    EqConfig(enabled = enabled, preampDb = 0f, gainsDb = gainsDb.normalizeGains().toFloatArray())

/** Comma-separated gains; throws unless there are exactly BAND_COUNT finite values. */
fun encodeGains(gains: List<Float>): String {
    require(gains.size == EqBands.BAND_COUNT && gains.all { it.isFinite() }) {
        "gains must be ${EqBands.BAND_COUNT} finite values"
    }
    return gains.joinToString(",")
}

/** Reverses [encodeGains]. Null (nothing stored yet) or unreadable text gives zeroGains(). */
fun decodeGains(stored: String?): List<Float> {
    val values = stored?.split(',')?.map { it.trim().toFloatOrNull() } ?: return zeroGains()
    if (values.any { it == null }) return zeroGains()
    return values.filterNotNull().normalizeGains()
}
