/*
 * Content-type function that returns null for any input, so no item gets a distinct type.
 */
package com.fenberex.kood.music.player.ui.search

private val SearchResultListNoContentType = { _: Any? -> null }
