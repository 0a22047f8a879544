package com.fenberex.kood.music.player.playback.shuffle

import kotlin.math.max
import kotlin.math.pow
import kotlin.random.Random

/**
 * Weighted shuffle ordering that biases recently-skipped tracks toward the back of
 * the play queue, and boosts favorited tracks slightly, without ever excluding a song.
 *
 * Pure Kotlin with an injectable [Random].
 */
object WeightedShuffle {

    private const val DECAY_PERIOD_MS = 30L * 24L * 60L * 60L * 1_000L // 30 days

    const val DECAY = 0.75
    const val MIN_FACTOR = 0.2
    const val FAVORITE_FACTOR = 1.5

    /**
     * Applies 30-day decay to the stored streak.
     * Each 30-day period since [ShuffleCandidate.lastSkippedAt] halves the streak.
     * After 31 or more periods the streak reads 0.
     */
    fun effectiveStreak(candidate: ShuffleCandidate, nowMs: Long): Int {
        val raw = candidate.skipStreak.coerceAtLeast(0)
        val last = candidate.lastSkippedAt ?: return raw
        if (nowMs <= last) return raw
        val halvings = (nowMs - last) / DECAY_PERIOD_MS
        // Int shr uses only the low five bits of its count, so a shift of 32 would shift by 0.
        // Capping at 31 keeps long-idle streaks at 0. For example, streak 8 after 65 days is 2
        // periods, giving 2.
        return if (halvings >= 31L) 0 else raw shr halvings.toInt()
    }

    fun weight(candidate: ShuffleCandidate, nowMs: Long): Double {
        val effective = effectiveStreak(candidate, nowMs).toDouble()
        // 0.75^5 ≈ 0.237 stays above the floor but 0.75^6 ≈ 0.178 does not, so every streak of 6
        // or more weighs 0.2.
        val decayed = max(MIN_FACTOR, DECAY.pow(effective))

        val favoriteFactor = if (candidate.isFavorite) FAVORITE_FACTOR else 1.0
        return decayed * favoriteFactor
    }

    /**
     * Orders [candidates] by repeatedly drawing one item with probability proportional to its
     * weight, until all are drawn. Every candidate's weight is guaranteed >= MIN_FACTOR, so
     * every input track always appears in the output exactly once — nothing is ever dropped.
     */
    fun order(
        candidates: List<ShuffleCandidate>,
        nowMs: Long,
        random: Random,
    ): List<Long> {
        if (candidates.isEmpty()) return emptyList()

        val remaining = candidates.map { WeightedId(it.trackId, weight(it, nowMs)) }.toMutableList()
        val result = ArrayList<Long>(candidates.size)
        var totalWeight = remaining.sumOf { it.weight }

        while (remaining.isNotEmpty()) {
            var pick = random.nextDouble() * totalWeight
            var chosenIndex = remaining.lastIndex // fallback guards against floating point drift
            for (index in remaining.indices) {
                pick -= remaining[index].weight
                if (pick < 0.0) {
                    chosenIndex = index
                    break
                }
            }
            val chosen = remaining.removeAt(chosenIndex)
            // Subtracting instead of re-summing lets rounding drift build up across draws; the
            // last-index fallback absorbs it.
            totalWeight -= chosen.weight
            result.add(chosen.trackId)
        }

        return result
    }

    private class WeightedId(val trackId: Long, val weight: Double)
}
