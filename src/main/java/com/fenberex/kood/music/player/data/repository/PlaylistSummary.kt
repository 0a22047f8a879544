/*
 * Bundles a playlist row with its track count and a list of cover hash strings.
 */
package com.fenberex.kood.music.player.data.repository

import com.fenberex.kood.music.player.data.db.PlaylistEntity

data class PlaylistSummary(
    val playlist: PlaylistEntity,
    val trackCount: Int,
    val coverHashes: List<String>,
)
