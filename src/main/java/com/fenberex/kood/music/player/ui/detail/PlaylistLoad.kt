/*
 * Pairs a loaded flag with a nullable playlist, so loading and absence can be told apart.
 */
package com.fenberex.kood.music.player.ui.detail

import com.fenberex.kood.music.player.data.db.PlaylistEntity

data class PlaylistLoad(
    val loaded: Boolean,
    val playlist: PlaylistEntity?,
)
