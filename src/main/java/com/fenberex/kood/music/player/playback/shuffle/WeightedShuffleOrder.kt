/*
 * Plays the playlist in a fixed order taken from a given permutation, not a random one. The
 * constructor copies and checks the permutation, then builds an inverse table so next and previous
 * lookups need no search. The clone methods never change this instance; they build a shifted or
 * trimmed permutation and pass it to a new instance, whose constructor checks it again.
 */
package com.fenberex.kood.music.player.playback.shuffle

import androidx.media3.common.C
import androidx.media3.exoplayer.source.ShuffleOrder

/**
 * Shuffle order backed by a fixed permutation of the playlist indices.
 * Inserted items are appended at the end of the shuffled order.
 */
class WeightedShuffleOrder(order: IntArray) : ShuffleOrder {

    /**
     * Playlist indices in play order, copied so later changes to the caller's array cannot leak
     * in.
     */
    private val shuffledIndices = order.copyOf()
    /**
     * Inverse of shuffledIndices: for order [2,0,1] this holds [1,2,0], the play position of each
     * playlist index.
     */
    private val indexInShuffled = IntArray(shuffledIndices.size)

    init {
        val seen = BooleanArray(shuffledIndices.size)
        // The range check runs first, so seen is never indexed out of bounds; a duplicate or
        // out-of-range value throws IllegalArgumentException.
        shuffledIndices.forEach { value ->
            require(value in shuffledIndices.indices && !seen[value]) {
                "order must be a permutation of 0..${shuffledIndices.size - 1}"
            }
            seen[value] = true
        }
        shuffledIndices.forEachIndexed { shuffledIndex, value ->
            indexInShuffled[value] = shuffledIndex
        }
    }

    override fun getLength(): Int = shuffledIndices.size

    override fun getNextIndex(index: Int): Int {
        return if (index !in shuffledIndices.indices) {
            C.INDEX_UNSET
        } else {
            // With order [2,0,1], index 0 sits at position 1, so the next index is 1; index 1 is
            // at the last position, so it gives INDEX_UNSET.
            val shuffledIndex = indexInShuffled[index]
            if (shuffledIndex + 1 < shuffledIndices.size) shuffledIndices[shuffledIndex + 1] else C.INDEX_UNSET
        }
    }

    override fun getPreviousIndex(index: Int): Int {
        return if (index !in shuffledIndices.indices) {
            C.INDEX_UNSET
        } else {
            val shuffledIndex = indexInShuffled[index]
            if (shuffledIndex - 1 >= 0) shuffledIndices[shuffledIndex - 1] else C.INDEX_UNSET
        }
    }

    override fun getFirstIndex(): Int {
        return if (shuffledIndices.isEmpty()) C.INDEX_UNSET else shuffledIndices[0]
    }

    override fun getLastIndex(): Int {
        return if (shuffledIndices.isEmpty()) C.INDEX_UNSET else shuffledIndices[shuffledIndices.lastIndex]
    }

    /**
     * Returns a copy so callers cannot change the order in place.
     */
    fun getShuffledIndices(): IntArray = shuffledIndices.copyOf()

    override fun cloneAndInsert(insertionIndex: Int, insertionCount: Int): ShuffleOrder {
        require(insertionCount >= 0) { "insertionCount must not be negative" }
        if (insertionCount == 0) return WeightedShuffleOrder(shuffledIndices)

        val newShuffledIndices = IntArray(shuffledIndices.size + insertionCount)
        var writeIndex = 0
        shuffledIndices.forEach { previousIndex ->
            val shiftedIndex = if (previousIndex >= insertionIndex) {
                previousIndex + insertionCount
            } else {
                previousIndex
            }
            newShuffledIndices[writeIndex++] = shiftedIndex
        }
        for (offset in 0 until insertionCount) {
            newShuffledIndices[writeIndex++] = insertionIndex + offset
        }
        return WeightedShuffleOrder(newShuffledIndices)
    }

    override fun cloneAndRemove(indexFrom: Int, indexToExclusive: Int): ShuffleOrder {
        require(indexFrom >= 0 && indexToExclusive >= indexFrom && indexToExclusive <= shuffledIndices.size) {
            "invalid removal range $indexFrom..$indexToExclusive"
        }
        val removalCount = indexToExclusive - indexFrom
        if (removalCount == 0) return WeightedShuffleOrder(shuffledIndices)

        val newShuffledIndices = IntArray(shuffledIndices.size - removalCount)
        var writeIndex = 0
        shuffledIndices.forEach { previousIndex ->
            when {
                previousIndex < indexFrom -> newShuffledIndices[writeIndex++] = previousIndex
                previousIndex < indexToExclusive -> return@forEach
                else -> newShuffledIndices[writeIndex++] = previousIndex - removalCount
            }
        }
        return WeightedShuffleOrder(newShuffledIndices)
    }

    override fun cloneAndClear(): ShuffleOrder {
        return WeightedShuffleOrder(intArrayOf())
    }
}
