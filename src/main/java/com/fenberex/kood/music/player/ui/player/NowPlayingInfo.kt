/*
 * Bundles a nullable key and spec with a title and artist as one value that compares by its
 * fields.
 */
package com.fenberex.kood.music.player.ui.player

data class NowPlayingInfo(
    val key: String?,
    val title: String,
    val artist: String,
    val spec: String?,
)
