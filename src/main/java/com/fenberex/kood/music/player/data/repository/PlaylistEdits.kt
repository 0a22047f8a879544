/*
 * Pure helpers that return a new id list with one move or removal applied. Invalid input returns
 * an unchanged copy.
 */
package com.fenberex.kood.music.player.data.repository

fun moveId(ids: List<Long>, from: Int, to: Int): List<Long> {
    // For example, with [10,20,30], from=0 and to=2, removing gives [20,30] and inserting at index
    // 2 gives [20,30,10].
    if (from == to || from !in ids.indices || to !in ids.indices) return ids.toList()
    val next = ids.toMutableList()
    val id = next.removeAt(from)
    next.add(to, id)
    return next
}

/**
 * indexOf finds the first match, so when an id appears more than once, only its first occurrence
 * is used.
 */
fun moveIdToId(ids: List<Long>, fromTrackId: Long, toTrackId: Long): List<Long> {
    val fromIndex = ids.indexOf(fromTrackId)
    val toIndex = ids.indexOf(toTrackId)
    if (fromIndex < 0 || toIndex < 0) return ids.toList()
    return moveId(ids, fromIndex, toIndex)
}

fun removeId(ids: List<Long>, trackId: Long): List<Long> {
    val index = ids.indexOf(trackId)
    if (index < 0) return ids.toList()
    return ids.toMutableList().also { it.removeAt(index) }
}
