/*
 * Same index adapter for content types: reads items[i] and passes it to contentType.
 */
package com.fenberex.kood.music.player.ui.search

private val SearchResultListItemContentTypeAlt = { contentType: (Any) -> Any?, items: List<Any> ->
    { i: Int -> contentType(items[i]) }
}
