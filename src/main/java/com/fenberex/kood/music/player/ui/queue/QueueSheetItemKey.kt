/*
 * Supplies lazy-list item keys by passing each index and its row to key.
 */
package com.fenberex.kood.music.player.ui.queue

internal class QueueSheetItemKey(
    private val key: (Int, QueueRowData) -> Any,
    private val items: List<QueueRowData>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
