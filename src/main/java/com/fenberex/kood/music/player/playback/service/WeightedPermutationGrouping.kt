/*
 * Presents Longs as a Grouping keyed by each value itself, so equal values fall into one group.
 */
package com.fenberex.kood.music.player.playback.service

/**
 * 把一个 [Iterable] 中的 Long 按其自身值分组的 [Grouping]。
 */
internal class WeightedPermutationGrouping(
    private val source: Iterable<Long>,
) : Grouping<Long, Long> {
    override fun sourceIterator(): Iterator<Long> = source.iterator()
    override fun keyOf(element: Long): Long = element
}
