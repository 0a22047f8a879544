/*
 * Holds one equalizer setting, rejecting at construction a gain array whose length is not
 * BAND_COUNT and any infinite or NaN value. clamped() then copies it into range, and FLAT gives a
 * disabled, all-zero default.
 */
package com.fenberex.kood.music.player.playback.dsp

data class EqConfig(
    val enabled: Boolean,
    val preampDb: Float,
    val gainsDb: FloatArray,
) {
    init {
        require(gainsDb.size == EqBands.BAND_COUNT) {
            "gainsDb must contain ${EqBands.BAND_COUNT} bands, got ${gainsDb.size}"
        }
        require(!preampDb.isInfinite() && !preampDb.isNaN()) { "preampDb must be finite" }
        require(gainsDb.all { !it.isInfinite() && !it.isNaN() }) {
            "gainsDb must contain only finite values"
        }
    }

    /**
     * Returns a new config and leaves this one as it is; a preamp of 18f comes back as 12f, and
     * each band is pinned the same way.
     */
    fun clamped(): EqConfig {
        return EqConfig(
            enabled = enabled,
            preampDb = EqBands.clampGainDb(preampDb),
            gainsDb = FloatArray(gainsDb.size) { EqBands.clampGainDb(gainsDb[it]) },
        )
    }

    companion object {
        val FLAT: EqConfig = EqConfig(
            enabled = false,
            preampDb = 0f,
            gainsDb = FloatArray(EqBands.BAND_COUNT),
        )
    }
}
