/*
 * Key function that returns null for any input, so no item supplies its own key.
 */
package com.fenberex.kood.music.player.ui.search

private val SearchResultListNoKey = { _: Any? -> null }
