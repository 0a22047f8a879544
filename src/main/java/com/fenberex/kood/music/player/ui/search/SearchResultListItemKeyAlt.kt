/*
 * Index-based key adapter: for each index i it returns key(items[i]).
 */
package com.fenberex.kood.music.player.ui.search

private val SearchResultListItemKeyAlt = { key: (Any) -> Any, items: List<Any> ->
    { i: Int -> key(items[i]) }
}
