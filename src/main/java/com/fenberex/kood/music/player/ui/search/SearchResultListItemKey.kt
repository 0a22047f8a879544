/*
 * Turns a per-item key function into an index-based one by reading items[i] first.
 */
package com.fenberex.kood.music.player.ui.search

private val SearchResultListItemKey = { key: (Any) -> Any, items: List<Any> ->
    { i: Int -> key(items[i]) }
}
