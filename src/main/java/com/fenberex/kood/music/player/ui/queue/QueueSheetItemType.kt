/*
 * Content-type lookup that reads the row at index, then always returns null.
 */
package com.fenberex.kood.music.player.ui.queue

internal class QueueSheetItemType(
    private val items: List<QueueRowData>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
